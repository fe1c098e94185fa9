/*
 * Gives tests one way to run the receiver and talk to it. The static side starts AirPlayService as
 * the app would, keeps its ServiceController in a single static field, and later stops it, resets
 * the app's sender state and waits for shutdown. waitFor and idle step the main looper while the
 * receiver's own threads run. Each instance is one TCP connection from the peer address to the
 * receiver. On it, request writes a request and read parses the next HTTP message, so replies and
 * requests arriving on reverse connections share one parser. Tests call start, or create, before
 * connecting and stop afterwards.
 */
package com.qualanor.airbuddy.airplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.AppHost;
import com.qualanor.airbuddy.util.ClientUuid;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: brings the app's AirPlay receiver up as Android would, inside the test JVM's
 * network namespace (Wi-Fi at 10.200.0.1), and speaks HTTP to it over a real socket from
 * 10.200.0.2, as an Apple sender does.
 */
public class ReceiverClient implements Closeable {

    public static final String HOST = AppHost.HOST;
    public static final String PEER = AppHost.PEER;

    /**
     * Holds the service last built by create. stop destroys that service and clears the field.
     */
    private static ServiceController<AirPlayService> controller;

    /** Wi-Fi connected at HOST, with the sticky CONNECTIVITY_ACTION, as AppHost sets it. */
    public static void wifiUp() throws Exception {
        AppHost.wifiUp();
    }

    /** Starts AirPlayService as the app does, with Wi-Fi up, and waits until it accepts connections. */
    public static AirPlayService start() throws Exception {
        wifiUp();
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, AirPlayService.class));
        // startService is only recorded by Robolectric, so create picks up that request and builds
        // the service itself.
        return create();
    }

    /**
     * Creates the service that the app asked Android to start, as AppHost.runStarted does (here
     * keeping the instance), and waits until it accepts connections.
     */
    public static AirPlayService create() throws Exception {
        // Consumes the next recorded start request. create and startCommand then run the service's
        // onCreate and onStartCommand on this thread.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        controller = Robolectric.buildService(AirPlayService.class, intent).create().startCommand(0, 1);
        final AirPlayService service = controller.get();
        // Both fields are polled, with the main looper idled between checks, until they are set or
        // 20 s pass.
        waitFor("the receiver", new Callable<Boolean>() {
            public Boolean call() {
                return service.rtspServer != null && service.connectivityReceiver != null;
            }
        });
        return service;
    }

    /**
     * Destroys the service started above and waits until everything is down (lastErrorCode -1).
     * The app's sender ends with the test as with its process: its timers stop, and the next app
     * gets a session id of its own (the cached one would lead the next receiver, whose session
     * maps are static, to this test's reverse sockets).
     */
    public static void stop() throws Exception {
        AirPlayManager sender = ((AirBuddyApp) RuntimeEnvironment.getApplication()).airPlayManager;
        if (sender != null) {
            // Runs only when the app already has an AirPlayManager.
            sender.endPlayback();
        }
        ReflectionHelpers.setStaticField(ClientUuid.class, "cachedUuid", null);
        if (controller != null) {
            controller.destroy();
            controller = null;
            waitFor("the shutdown", new Callable<Boolean>() {
                public Boolean call() {
                    return AirBuddyApp.lastErrorCode == -1;
                }
            });
        }
    }

    /** Runs what is due on the main looper (broadcasts, task results). */
    public static void idle() {
        AppHost.idle();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each round idles the looper first, so the condition sees whatever the looper just ran.
        // The deadline is checked only after a failed check, and the 20 ms sleep gives the
        // receiver's threads time between rounds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The X-Apple-Session-ID sent with every request on this connection, and reused by its reverse
     * connections.
     */
    public final String sessionId;
    public final Socket socket;
    /** Set, each message's first line goes out alone before the rest, as a slow network may split it. */
    public boolean splitHead;
    private final InputStream in;
    private final OutputStream out;

    /** A sender's connection with a session id of its own. */
    public ReceiverClient(int port) throws IOException {
        // Session ids are upper-case random UUIDs, a new one for each connection made this way.
        this(port, UUID.randomUUID().toString().toUpperCase(Locale.US));
    }

    public ReceiverClient(int port, String sessionId) throws IOException {
        this.sessionId = sessionId;
        socket = new Socket();
        // Bound to PEER on an ephemeral port, so the receiver sees the connection come from the
        // sender's address rather than from HOST.
        socket.bind(new InetSocketAddress(PEER, 0));
        socket.connect(new InetSocketAddress(HOST, port), 5000);
        // Connecting times out after 5 s. Reads time out after 10 s with a SocketTimeoutException,
        // so a missing reply fails the test instead of hanging it.
        socket.setSoTimeout(10000);
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** Sends one request of this session (extra headers as "Name: value") and reads the reply. */
    public Message request(String method, String uri, String contentType, byte[] body, String... headers)
            throws IOException {
        StringBuilder head = new StringBuilder(method + " " + uri + " HTTP/1.1\r\n");
        // Every request carries the session id and an AirPlay User-Agent. Content-Type comes next
        // if given, then the extra headers, and Content-Length always comes last, 0 without a
        // body.
        head.append("X-Apple-Session-ID: ").append(sessionId).append("\r\n");
        head.append("User-Agent: AirPlay/150.33\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        for (String h : headers) {
            head.append(h).append("\r\n");
        }
        head.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n\r\n");
        send(head.toString(), body);
        return read();
    }

    /** Opens this session's reverse connection ("event" or "slideshow"); null unless upgraded (101). */
    public ReceiverClient reverse(String purpose) throws Exception {
        // socket.getPort() is the receiver's port, so the reverse connection goes to the same
        // server under the same session id.
        ReceiverClient r = new ReceiverClient(socket.getPort(), sessionId);
        if (r.request("POST", "/reverse", null, null, "Upgrade: PTTH/1.0", "Connection: Upgrade",
                "X-Apple-Purpose: " + purpose).status() != 101) {
            // A refused upgrade closes the new socket before returning null.
            r.close();
            return null;
        }
        return r;
    }

    /** Reads one HTTP message (a reply, or a request the receiver sends on a reverse connection). */
    public Message read() throws IOException {
        Message m = new Message();
        // null only when the connection ended before any byte of a first line. Tests use this to
        // see that the receiver dropped them.
        m.line = readLine();
        if (m.line == null) {
            return null;
        }
        for (String l = readLine(); l != null && !l.isEmpty(); l = readLine()) {
            int p = l.indexOf(':');
            // Names are stored lower-case, so header() matches any case. A repeated header keeps
            // its last value.
            m.headers.put(l.substring(0, p).trim().toLowerCase(Locale.US), l.substring(p + 1).trim());
        }
        String length = m.header("Content-Length");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (length != null) {
            // Reads exactly Content-Length bytes through the buffer, so bytes of a following
            // message stay unread for the next call.
            for (int n = Integer.parseInt(length); n > 0; n--) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("body cut short");
                }
                body.write(b);
            }
        } else if (m.line.startsWith("HTTP/") && m.status() >= 200 && m.status() != 204 && m.status() != 304) {
            // A reply with neither length nor chunks ends when the connection closes.
            for (int b = in.read(); b >= 0; b = in.read()) {
                // Reads until the receiver closes the connection, so this blocks until the close
                // or the 10 s read timeout.
                body.write(b);
            }
        }
        // Requests without Content-Length, and 1xx, 204 and 304 replies, end with an empty body.
        m.body = body.toByteArray();
        return m;
    }

    /** Whether a message has begun to arrive on this connection. */
    public boolean ready() throws IOException {
        // Counts only bytes already received, so false can still mean a message is on its way.
        return in.available() > 0;
    }

    /** Answers a request that the receiver sent on this (reverse) connection. */
    public void reply(String status, String contentType, byte[] body) throws IOException {
        // Content-Type is left out when null. Content-Length is always sent, 0 without a body.
        send("HTTP/1.1 " + status + "\r\n" + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
                + "Content-Length: " + (body == null ? 0 : body.length) + "\r\n\r\n", body);
    }

    /** Head and body in one write (unless splitHead); a body over 8 KB ends in a later segment, as on a real network. */
    private void send(String head, byte[] body) throws IOException {
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            whole.write(body);
        }
        byte[] all = whole.toByteArray();
        // With splitHead, the first write ends right after the first line's newline. Otherwise a
        // body over 8192 bytes holds back only its last byte: a 20000-byte body goes as the head
        // plus 19999 bytes, then 1 byte 50 ms later. Anything else goes in one write.
        int first = splitHead ? head.indexOf('\n') + 1 : (body != null && body.length > 8192) ? all.length - 1 : all.length;
        out.write(all, 0, first);
        out.flush();
        if (first < all.length) {
            try {
                // The pause gives the receiver time to read the first part before the rest
                // arrives.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(all, first, all.length - first);
            out.flush();
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads byte by byte up to a newline and drops every carriage return, so CRLF and a bare
        // LF both end a line.
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        // Returns null only at end of stream with nothing read; a last line without a newline is
        // still returned. ISO-8859-1 maps each byte to one char.
        return (b < 0 && line.size() == 0) ? null : new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** The Authorization header (RFC 2617, no qop) that answers a WWW-Authenticate challenge. */
    public static String digest(String challenge, String user, String password, String method, String uri) {
        String realm = param(challenge, "realm");
        String nonce = param(challenge, "nonce");
        // HA1 = md5(user:realm:password) and HA2 = md5(method:uri); the response is
        // md5(HA1:nonce:HA2), the form without qop. uri must match the request-URI exactly as
        // sent, query included.
        String response = md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
        return "Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", response=\"" + response + "\"";
    }

    private static String param(String header, String name) {
        // Takes the first name="value" pair in the header, or returns null when there is none.
        // name becomes part of the regex, so it must hold no regex metacharacters.
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                // Two lower-case hex digits per byte, as digest responses use.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Java platforms are required to provide MD5, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /** One HTTP message: its first line, headers (lower-case names) and body. */
    public static class Message {
        public String line;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body;

        public int status() {
            // The status is the second space-separated word, e.g. 200 from "HTTP/1.1 200 OK". It
            // is meant for replies only; on a request line that word is the path.
            return Integer.parseInt(line.split(" ")[1]);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        public String text() {
            // Decodes the body as UTF-8. body is null until read() fills it.
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}

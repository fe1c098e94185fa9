/*
 * Handles the reverse HTTP channel as a minimal byte-level HTTP reader. The constructor registers
 * this handler under the task's clientId before starting its daemon thread. run() parses each
 * request and replies, onEvent decodes the plist body, and readLine supplies the line framing.
 */
package com.qualanor.airbuddy.airplay;

import com.qualanor.airbuddy.log.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the receiver's POST /event requests from the reverse socket on a thread of its own, answers
 * each with 200 and hands its category and state to the manager. When the socket ends, the
 * manager's timers are cancelled.
 */
class ReverseConnectionHandler implements Runnable {

    final ReverseReaderTask handler;
    final Socket socket;
    final long number;

    ReverseConnectionHandler(ReverseReaderTask handler, Socket socket, long number) {
        this.handler = handler;
        this.socket = socket;
        this.number = number;
        handler.registerHandler(handler.clientId, this);
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String line;
            // Blank lines between requests are skipped, so stray CRLFs before a request line don't
            // break the parse.
            while ((line = readLine(in)) != null) {
                if (line.length() == 0) {
                    continue;
                }
                int length = 0;
                String header;
                // Headers are read up to the empty line. The Content-Length name is matched
                // case-insensitively, so "content-length: 312" leads to a 312-byte body read.
                // Without that header the length stays 0.
                while ((header = readLine(in)) != null && header.length() > 0) {
                    int colon = header.indexOf(':');
                    if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                        length = Integer.parseInt(header.substring(colon + 1).trim());
                    }
                }
                byte[] body = new byte[length];
                // The whole body is consumed before replying, so the next readLine starts at the
                // next request. A bad length value or an early end of stream throws and ends the
                // loop.
                new DataInputStream(in).readFully(body);
                // Every request gets the same empty 200 reply, whatever its method or path.
                out.write(("HTTP/1.1 200 OK\r\nDate: " + ReverseReaderTask.httpDateFormat.format(new Date())
                        + "\r\nContent-Length: 0\r\n\r\n").getBytes("UTF-8"));
                out.flush();
                // Only non-empty POST /event bodies are decoded. An exception from onEvent comes
                // after the reply was sent, but it still ends the connection.
                if (line.startsWith("POST /event") && length > 0) {
                    onEvent(body);
                }
            }
        } catch (Exception e) {
            DebugLog.printDebugSafe(handler.logTag + number, "reverse connection ended: " + e);
        }
        // Runs after the loop exits for any reason, whether normal end of stream or an exception.
        handler.cancelTimers();
    }

    /**
     * The plist's state picks the manager's call; its category ("video", "photo", ...) is passed on.
     */
    void onEvent(byte[] body) throws Exception {
        // If the root object is not a dictionary, the cast throws, and run() catches that.
        com.dd.plist.NSDictionary event = (com.dd.plist.NSDictionary) com.dd.plist.PropertyListParser.parse(body);
        com.dd.plist.NSObject category = event.objectForKey("category");
        com.dd.plist.NSObject state = event.objectForKey("state");
        if (category == null || state == null) {
            return;
        }
        // Lowercasing with a fixed locale makes "Playing" match. Any state other than the three
        // below is ignored.
        String stateName = state.toString().toLowerCase(Locale.ENGLISH);
        if (stateName.equals("playing")) {
            handler.server.onVideoStarted(category.toString(), stateName);
        } else if (stateName.equals("paused")) {
            handler.server.onVideoPaused(category.toString(), stateName);
        } else if (stateName.equals("stopped")) {
            handler.server.onVideoStopped(category.toString(), stateName);
        }
    }

    /**
     * One CRLF-terminated line without its terminator, or null at the end of the stream.
     */
    String readLine(InputStream in) throws IOException {
        // Reads one byte at a time and drops every CR, wherever it appears. The collected bytes
        // are decoded as UTF-8 only at the end, so multibyte characters stay intact.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // A partial final line without LF is still returned. Null means the stream ended with
        // nothing read.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }
}

/*
 * Plays an AirTunes sender in the test JVM against the app's RAOP server and checks everything up
 * to the PCM written to the AudioTrack. setUp loads the receiver's RSA key from a raw resource,
 * registers a collector for the music-player broadcasts and an AudioTrack listener that gathers
 * every written byte, and binds the sender's UDP audio and control sockets. rtsp() sends one
 * numbered request, adding Digest authentication once a challenge is known, and announceAndSetUp()
 * wraps the AES key for the receiver and learns its UDP audio port. rtp() and send() then encrypt
 * and deliver ALAC frames to that port. The tests either find the server over mDNS through the
 * full service or build it directly with connect().
 */
package com.qualanor.airbuddy.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.AppHost;
import com.qualanor.airbuddy.DemoExplanationActivity;
import com.qualanor.airbuddy.MusicPlayerActivity;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.airplay.AirPlayPasswordPrefs;
import com.qualanor.airbuddy.airplay.ReceiverClient;
import com.qualanor.airbuddy.config.TimingConfig;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * An AirTunes sender, in the test JVM's network namespace, against the app's RAOP server, up to
 * the PCM that reaches the AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
public class AirTunesReceiverTest {

    /**
     * Every request except OPTIONS uses this URI; OPTIONS uses "*".
     */
    static final String URI = "rtsp://10.200.0.1/3412";
    /**
     * Sixteen ASCII bytes each: an AES-128 key and a CBC IV, sent wrapped in the SDP and used to
     * encrypt every frame.
     */
    static final byte[] AES_KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    static final byte[] AES_IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
    /**
     * One decoded frame: 352 samples of two 16-bit little-endian channels, 4 bytes per sample,
     * 1408 bytes in all.
     */
    static final int FRAME_BYTES = 352 * 4;

    private Application app;
    private RSAPrivateCrtKey privateKey;
    private ReceiverClient client;
    private AirTunesServer server;
    private DatagramSocket audio;
    private DatagramSocket control;
    private int serverPort;
    /**
     * Incremented before each request, and every reply must echo it in its CSeq header.
     */
    private int cseq = 0;
    /**
     * Stays null until a 401 reply supplies one; from then on every request carries a Digest
     * header built from it and password.
     */
    private String challenge;
    private String password;
    /**
     * Filled by the broadcast receiver and cleared by waitForBroadcast, so each wait sees only
     * broadcasts that came after the previous wait.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    /**
     * Writer and reader both lock played, so played() never copies a buffer while a write is in
     * progress.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener track = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        public void onAudioDataWritten(AudioTrack audioTrack, byte[] data, AudioFormat format) {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = (Application) AirBuddyApp.getAppContext();
        // The Android providers have RSA/NONE/...; on the desktop JDK BouncyCastle gives them
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        byte[] key;
        try (InputStream in = app.getResources().openRawResource(R.raw.key)) {
            key = in.readAllBytes();
        }
        // The raw resource holds a PKCS#8 private key. publicKey() derives the matching public
        // key, which wraps the AES key and checks the Apple-Response signature.
        privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"MUSIC_PLAYER_METADATA_UPDATE", "MUSIC_PLAYER_ALBUMART_UPDATE",
                "MUSIC_PLAYER_PROGRESS_UPDATE", "MUSIC_PLAYER_STOP"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The listener is registered through a static shadow method, so tearDown removes it to
        // keep it out of later tests.
        ShadowAudioTrack.addAudioDataListener(track);
        // Both sockets are bound to the peer address on port 0, which lets the system pick free
        // ports.
        audio = new DatagramSocket(new InetSocketAddress(ReceiverClient.PEER, 0));
        control = new DatagramSocket(new InetSocketAddress(ReceiverClient.PEER, 0));
        // With the 5 s timeout, a resend request that never comes fails control.receive instead of
        // hanging the test.
        control.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(track);
        audio.close();
        control.close();
        // client and server stay null in tests that never open them.
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.shutdown();
        }
        ReceiverClient.stop();
        // The license flag is reset, since several tests turn it on.
        AirBuddyApp.setLicensed(false);
    }

    /** One RTSP request of this sender (with Digest once challenged), and its reply. */
    private ReceiverClient.Message rtsp(String method, String contentType, byte[] body, String... headers)
            throws IOException {
        String uri = method.equals("OPTIONS") ? "*" : URI;
        StringBuilder head = new StringBuilder(method + " " + uri + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n");
        head.append("X-Apple-Client-Name: Test Phone\r\n");
        // The challenge stays null until a 401 reply sets it; from then on every request is
        // authenticated.
        if (challenge != null) {
            head.append(ReceiverClient.digest(challenge, "sender", password, method, uri)).append("\r\n");
        }
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        for (String h : headers) {
            head.append(h).append("\r\n");
        }
        // Content-Length is 0 when there is no body, which also ends the header block.
        head.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n\r\n");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            all.write(body);
        }
        // A body over the first 8 KB read ends in a later segment, as on a real network
        byte[] bytes = all.toByteArray();
        // For the 12000-byte artwork, everything but the last byte goes out first and the last
        // byte follows 50 ms later, so the server must join its reads. Bodies of 8192 bytes or
        // less are written in one go.
        int first = bytes.length - (body != null && body.length > 8192 ? 1 : 0);
        client.socket.getOutputStream().write(bytes, 0, first);
        if (first < bytes.length) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            client.socket.getOutputStream().write(bytes, first, 1);
        }
        ReceiverClient.Message reply = client.read();
        // A CSeq mismatch means a reply was read out of step with its request.
        assertEquals(Integer.toString(cseq), reply.header("CSeq"));
        return reply;
    }

    private ReceiverClient.Message parameter(String text) throws IOException {
        return rtsp("SET_PARAMETER", "text/parameters", text.getBytes(StandardCharsets.UTF_8));
    }

    private PublicKey publicKey() throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
    }

    /** ANNOUNCE of an AppleLossless stream with its AES key wrapped for the receiver, then SETUP. */
    private void announceAndSetUp() throws Exception {
        // OAEP with SHA-1 wraps the AES key under the receiver's public key, and only its private
        // key can unwrap it.
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        oaep.init(Cipher.ENCRYPT_MODE, publicKey());
        String sdp = "v=0\r\no=sender 3412 0 IN IP4 10.200.0.2\r\ns=sender\r\nc=IN IP4 10.200.0.1\r\nt=0 0\r\n"
                + "m=audio 0 RTP/AVP 96\r\na=rtpmap:96 AppleLossless\r\n"
                + "a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n"
                + "a=rsaaeskey:" + Base64.encodeToString(oaep.doFinal(AES_KEY), Base64.NO_WRAP | Base64.NO_PADDING) + "\r\n"
                + "a=aesiv:" + Base64.encodeToString(AES_IV, Base64.NO_WRAP | Base64.NO_PADDING) + "\r\n";
        // Both base64 values in the SDP are unpadded and on a single line.
        assertEquals(200, rtsp("ANNOUNCE", "application/sdp", sdp.getBytes(StandardCharsets.UTF_8)).status());

        // The control and timing ports are both the one control socket, so the receiver's resend
        // requests arrive there.
        ReceiverClient.Message setup = rtsp("SETUP", null, null, "Transport: RTP/AVP/UDP;unicast;interleaved=0-1;"
                + "mode=record;control_port=" + control.getLocalPort() + ";timing_port=" + control.getLocalPort());
        assertEquals(200, setup.status());
        assertEquals("DEADBEEF", setup.header("Session"));
        // The server_port in the Transport reply is the UDP port that send() targets.
        Matcher port = Pattern.compile(";server_port=(\\d+)").matcher(setup.header("Transport"));
        assertTrue(setup.header("Transport"), port.find());
        serverPort = Integer.parseInt(port.group(1));
        assertTrue(serverPort > 0);
    }

    /** An RTP audio packet: its ALAC frame encrypted in whole 16-byte blocks, the tail in the clear. */
    private byte[] rtp(int seq, byte[] frame) throws Exception {
        // A 12-byte RTP header comes first, followed by the frame.
        byte[] packet = new byte[12 + frame.length];
        // The first header byte is the RTP version and the second carries payload type 96 from the
        // SDP's rtpmap. Bytes 2 and 3 hold the sequence number big-endian, so 5100 gives 0x13 and
        // 0xEC. The timestamp and SSRC stay zero.
        packet[0] = (byte) 0x80;
        packet[1] = (byte) 0x60;
        packet[2] = (byte) (seq >> 8);
        packet[3] = (byte) seq;
        System.arraycopy(frame, 0, packet, 12, frame.length);
        // A new cipher per packet means each packet's CBC chain starts from the same IV,
        // independent of the others.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
        // Rounding down to whole 16-byte blocks: a 581-byte frame has 576 bytes encrypted and 5
        // left clear, and a 1416-byte frame has 1408 encrypted and 8 clear. The ciphertext
        // overwrites the plain copy at offset 12.
        aes.doFinal(frame, 0, frame.length & ~15, packet, 12);
        return packet;
    }

    private void send(byte[] packet) throws IOException {
        audio.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(ReceiverClient.HOST), serverPort));
    }

    private byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    private void waitForPlayed(final int bytes) throws Exception {
        ReceiverClient.waitFor(bytes + " bytes of PCM", new Callable<Boolean>() {
            public Boolean call() {
                // Polled by waitFor until the AudioTrack has received at least this many bytes.
                return played().length >= bytes;
            }
        });
    }

    private Intent waitForBroadcast(final String action) throws Exception {
        // A one-element array lets the anonymous Callable hand back the intent it found.
        final Intent[] found = new Intent[1];
        ReceiverClient.waitFor(action, new Callable<Boolean>() {
            public Boolean call() {
                for (Intent intent : broadcasts) {
                    if (intent.getAction().equals(action)) {
                        // When several intents match, the last one in the list is kept.
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        });
        // This clears broadcasts of every action, not only the one awaited.
        broadcasts.clear();
        return found[0];
    }

    private ServiceInfo browseRaop() throws Exception {
        // On the receiver's own interface: the namespace drops packets from its other address
        JmDNS browser = JmDNS.create(InetAddress.getByName(ReceiverClient.HOST), "sender");
        try {
            // The overall deadline is 20 s, and each list call waits up to 1 s for answers.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                long waited = System.currentTimeMillis();
                for (ServiceInfo info : browser.list("_raop._tcp.local.", 1000)) {
                    // Records that have not yet resolved a port are skipped.
                    if (info.getPort() > 0) {
                        return info;
                    }
                }
                // the service's delayed network checks fall due as time passes
                AppHost.pass(System.currentTimeMillis() - waited);
            }
            throw new AssertionError("no _raop._tcp record");
        } finally {
            browser.close();
        }
    }

    @Test
    public void senderStreamsToTheAudioTrack() throws Exception {
        // Device name, a required password and a license are set before the service starts, so
        // they are part of its record and its checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_name", "Living Room").commit();
        AirPlayPasswordPrefs.setPassword(app, "secret");
        AirPlayPasswordPrefs.setPasswordRequired(app, true);
        AirBuddyApp.setLicensed(true);
        ReceiverClient.start();
        // The RTSP port comes from the mDNS record, not from a fixed number.
        ServiceInfo raop = browseRaop();
        client = new ReceiverClient(raop.getPort());

        // Digest (realm raop): asked for, a wrong password refused
        ReceiverClient.Message reply = rtsp("OPTIONS", null, null);
        assertEquals(401, reply.status());
        challenge = reply.header("WWW-Authenticate");
        assertTrue(challenge, challenge.contains("realm=\"raop\""));
        // The wrong password is sent against the first challenge and refused; the fresh challenge
        // from that reply is the one the right password answers.
        password = "wrong";
        reply = rtsp("OPTIONS", null, null);
        assertEquals(401, reply.status());
        challenge = reply.header("WWW-Authenticate");
        password = "secret";

        // Apple-Challenge: the challenge, the receiver's address and its MAC (as in the record's
        // name), signed with the private key of res/raw/key
        byte[] apple = "sixteen byte chl".getBytes(StandardCharsets.US_ASCII);
        reply = rtsp("OPTIONS", null, null, "Apple-Challenge: " + Base64.encodeToString(apple, Base64.NO_WRAP | Base64.NO_PADDING));
        assertEquals(200, reply.status());
        assertTrue(reply.header("Public").contains("SETUP"));
        // RSA/NONE/PKCS1Padding comes from BouncyCastle. Decrypting with the public key recovers
        // the block the receiver signed with its private key.
        Cipher rsa = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
        rsa.init(Cipher.DECRYPT_MODE, publicKey());
        byte[] signed = rsa.doFinal(Base64.decode(reply.header("Apple-Response"), Base64.DEFAULT));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(apple);
        // The receiver's four IPv4 address bytes follow the challenge.
        expected.write(InetAddress.getByName(ReceiverClient.HOST).getAddress());
        // The MAC is the part of the service name before '@', and it must match NetworkUtils' MAC
        // for the host with the colons removed.
        String mac = raop.getName().substring(0, raop.getName().indexOf('@'));
        assertEquals(NetworkUtils.getMacForIp(ReceiverClient.HOST, ":").replace(":", ""), mac);
        // Twelve hex digits give six bytes.
        for (int i = 0; i < 12; i += 2) {
            expected.write(Integer.parseInt(mac.substring(i, i + 2), 16));
        }
        // 16 + 4 + 6 = 26 bytes, padded with six zeros to 32.
        expected.write(new byte[6]);
        assertArrayEquals(expected.toByteArray(), signed);

        announceAndSetUp();
        // RECORD starts the stream at sequence number 0.
        assertEquals(200, rtsp("RECORD", null, null, "Range: npt=0-", "RTP-Info: seq=0;rtptime=0").status());

        // What was buffered before a FLUSH is dropped
        byte[] stereo = resource("stereo.alac");
        byte[] uncompressed = resource("stereo-uncompressed.alac");
        // Ten packets, sequence numbers 0 to 9, are sent. The pause lets them reach the buffer
        // before FLUSH moves the stream to 5000, so none of their PCM may appear in what is
        // played.
        for (int seq = 0; seq < 10; seq++) {
            send(rtp(seq, stereo));
        }
        Thread.sleep(300);
        assertEquals(200, rtsp("FLUSH", null, null, "RTP-Info: seq=5000;rtptime=0").status());

        // The stream plays once the buffer holds 282 packets, in order; packet 5100 goes missing,
        // is asked for on the control port and comes again as a retransmission. Both frames have
        // a tail of less than a block (581 and 1416 bytes), left in the clear.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Frames alternate between the two fixtures. The expected PCM includes i = 100, since the
        // retransmission fills that gap.
        byte[][] frames = {stereo, uncompressed};
        byte[][] framePcm = {resource("stereo.pcm"), resource("stereo-uncompressed.pcm")};
        for (int i = 0; i < 300; i++) {
            pcm.write(framePcm[i % 2]);
            // Packet 5100 is held back to cause a resend request.
            if (i != 100) {
                send(rtp(5000 + i, frames[i % 2]));
            }
            if (i == 150) {
                DatagramPacket request = new DatagramPacket(new byte[64], 64);
                // By the 150th packet the receiver has asked for the gap; receive blocks for up to
                // 5 s. The request must match these eight bytes exactly.
                control.receive(request);
                assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xD5, 0, 1, 0x13, (byte) 0xEC, 0, 1},
                        Arrays.copyOf(request.getData(), request.getLength()));
                // 100 is even, so the resent packet carries frames[0], wrapped behind a 4-byte
                // header.
                byte[] again = rtp(5100, frames[0]);
                byte[] retransmit = new byte[4 + again.length];
                retransmit[0] = (byte) 0x80;
                retransmit[1] = (byte) 0xD6;
                System.arraycopy(again, 0, retransmit, 4, again.length);
                send(retransmit);
            }
            // A 2 ms pause after every eighth packet spreads the 300 datagrams over time.
            if (i % 8 == 0) {
                Thread.sleep(2);
            }
        }
        // 300 × 1408 = 422400 bytes. The exact comparison also checks the packet order and that
        // nothing from 0 to 9 leaked through.
        waitForPlayed(300 * FRAME_BYTES);
        assertArrayEquals(pcm.toByteArray(), played());

        // Volume in dB: -20 gives a tenth of each sample
        assertEquals(200, parameter("volume: -20.000000\r\n").status());
        // One more packet after the volume change produces the 301st frame, the only one the
        // scaled check reads.
        send(rtp(5300, stereo));
        waitForPlayed(301 * FRAME_BYTES);
        byte[] quiet = Arrays.copyOfRange(played(), 300 * FRAME_BYTES, 301 * FRAME_BYTES);
        byte[] full = framePcm[0];
        // Scaling is by 6553/65536: a sample of 1000 becomes 6553000 >> 16 = 99, and -1000 becomes
        // -100 because the shift rounds down.
        for (int i = 0; i < full.length; i += 2) {
            int sample = (short) ((full[i] & 0xFF) | (full[i + 1] << 8));
            int scaled = (short) ((quiet[i] & 0xFF) | (quiet[i + 1] << 8));
            assertEquals((sample * 6553) >> 16, scaled);
        }

        // Progress in RTP time at 44.1 kHz: start/now/end
        assertEquals(200, parameter("progress: 1000/45100/442000\r\n").status());
        Intent progress = waitForBroadcast("MUSIC_PLAYER_PROGRESS_UPDATE");
        // Position (45100 − 1000) / 44100 = 1 s and duration (442000 − 1000) / 44100 = 10 s, both
        // broadcast in whole seconds.
        assertEquals(1L, progress.getLongExtra("position", -1));
        assertEquals(10L, progress.getLongExtra("duration", -1));

        // DMAP metadata, its strings in UTF-8
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        // The é takes two bytes in UTF-8, so the length field counts bytes, not characters.
        dmap(items, "minm", "Café Song".getBytes(StandardCharsets.UTF_8));
        dmap(items, "asar", "The Artist".getBytes(StandardCharsets.UTF_8));
        dmap(items, "asal", "The Album".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream dmap = new ByteArrayOutputStream();
        // An mlit container wraps the three items.
        dmap(dmap, "mlit", items.toByteArray());
        assertEquals(200, rtsp("SET_PARAMETER", "application/x-dmap-tagged", dmap.toByteArray()).status());
        Intent metadata = waitForBroadcast("MUSIC_PLAYER_METADATA_UPDATE");
        assertEquals("Café Song", metadata.getStringExtra("track_name"));
        assertEquals("The Artist", metadata.getStringExtra("artist"));
        assertEquals("The Album", metadata.getStringExtra("album"));

        // Artwork larger than the first block read; with metadata known, the music player opens
        byte[] art = new byte[12000];
        for (int i = 0; i < art.length; i++) {
            art[i] = (byte) (i * 7);
        }
        assertEquals(200, rtsp("SET_PARAMETER", "image/jpeg", art).status());
        // The receiver writes the artwork to a file and broadcasts its path, which is compared
        // byte for byte.
        String artFile = waitForBroadcast("MUSIC_PLAYER_ALBUMART_UPDATE").getStringExtra("albumart_file");
        assertArrayEquals(art, Files.readAllBytes(new File(artFile).toPath()));
        // The music player starts only now that both metadata and artwork are known. It carries
        // the client name from the X-Apple-Client-Name header that rtsp() sends.
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Test Phone", player.getStringExtra("x_apple_client_name"));

        // The music player, when it opens, asks for what is known
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("GET_MUSIC_PLAYBACK_INFO"));
        assertEquals("Café Song", waitForBroadcast("MUSIC_PLAYER_METADATA_UPDATE").getStringExtra("track_name"));

        // TEARDOWN ends the session and the playback
        reply = rtsp("TEARDOWN", null, null);
        assertEquals(200, reply.status());
        // The reply says Connection close, and the following read gets null because the socket is
        // closed.
        assertEquals("close", reply.header("Connection"));
        assertNull(client.read());
        waitForBroadcast("MUSIC_PLAYER_STOP");
        final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The stop is asynchronous, so the test polls until the AudioManager shadow records an
        // abandoned focus listener.
        ReceiverClient.waitFor("the audio focus given up", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(audioManager).getLastAbandonedAudioFocusListener() != null;
            }
        });
    }

    /** A fixture from the test resources' alac folder: an ALAC frame, or the PCM it decodes to. */
    private static byte[] resource(String name) throws IOException {
        // Fixtures are loaded from the classpath's /alac/ folder.
        try (InputStream in = AirTunesReceiverTest.class.getResourceAsStream("/alac/" + name)) {
            return in.readAllBytes();
        }
    }

    private static void dmap(ByteArrayOutputStream out, String tag, byte[] value) throws IOException {
        // Each item is a 4-byte ASCII tag, a 4-byte big-endian length and the value. "The Album"
        // gets the length bytes 0, 0, 0, 9.
        out.write(tag.getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[]{(byte) (value.length >> 24), (byte) (value.length >> 16), (byte) (value.length >> 8), (byte) value.length});
        out.write(value);
    }

    /** A RAOP server as AirPlayService starts it, and a sender connected to it. */
    private void connect() throws Exception {
        // The server is built directly with the test's private key, without mDNS, and its port is
        // read back with getPort().
        server = new AirTunesServer(app, null, 0, privateKey);
        server.start();
        client = new ReceiverClient(server.getPort());
    }

    @Test
    public void stoppingAllSessionsEndsThem() throws Exception {
        // As AirPlay does when its video stops
        connect();
        assertEquals(200, rtsp("OPTIONS", null, null).status());
        // Stopping every session closes the sender's connection and broadcasts a stop.
        server.stopAllSessions();
        assertNull(client.read());
        waitForBroadcast("MUSIC_PLAYER_STOP");
    }

    @Test
    public void losingAudioFocusEndsTheSession() throws Exception {
        AirBuddyApp.setLicensed(true);
        connect();
        announceAndSetUp();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The loss is delivered through the listener of the last focus request the shadow
        // recorded.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);

        // The session ends after its next request, or at once if it was still ending the last one
        client.socket.getOutputStream().write("OPTIONS * RTSP/1.0\r\nCSeq: 9\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        ReceiverClient.Message reply = client.read();
        // Either a 200 reply followed by a closed socket, or the socket closed at once.
        if (reply != null) {
            assertEquals(200, reply.status());
            reply = client.read();
        }
        assertNull(reply);
        waitForBroadcast("MUSIC_PLAYER_STOP");
    }

    @Test
    public void demoStreamIsCutAfterFifteenMinutes() throws Exception {
        // Licensed: no timer
        AirBuddyApp.setLicensed(true);
        connect();
        announceAndSetUp();
        // When licensed, SETUP leaves the progress timer unset.
        assertNull(server.currentSession.progressTimer);
        // TEARDOWN ends the first session before a new connection opens the second.
        rtsp("TEARDOWN", null, null);
        client.close();

        // In demo mode SETUP arms the timer, which after TimingConfig's 900 s runs the cut
        AirBuddyApp.setLicensed(false);
        client = new ReceiverClient(server.getPort());
        announceAndSetUp();
        RtspSession session = server.currentSession;
        assertNotNull(session.progressTimer);
        assertEquals(900, TimingConfig.getRefreshInterval());
        // The check the timer would run after 900 s is run directly rather than waited for.
        new StreamCheckTask(session, session).run();

        assertNull(client.read());
        waitForBroadcast("MUSIC_PLAYER_STOP");
        // After the cut, the demo explanation screen is started.
        Intent explanation = shadowOf(app).getNextStartedActivity();
        assertEquals(DemoExplanationActivity.class.getName(), explanation.getComponent().getClassName());
    }
}

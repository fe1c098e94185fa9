/*
 * Runs one RTSP control connection of an audio streaming receiver on its own daemon thread: run
 * reads each request from the socket, splits the header block from the body, and passes an
 * RtspRequest to handleRequest, which writes back the response. handleRequest first checks digest
 * authentication and answers any Apple-Challenge header with an RSA-signed block, then acts on the
 * method. ANNOUNCE stores the AES key, IV, fmtp values and codec name, and a later SETUP needs
 * them to build the AudioPlayer. SET_PARAMETER feeds metadata, album art, progress and volume into
 * fields that go out as local broadcasts to the player UI, which is launched once per session.
 * When the loop ends, the timer is cancelled, a stop broadcast is sent, the receiver is
 * unregistered, and playback is either shut down or kept alive.
 */
package com.qualanor.airbuddy.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.DemoExplanationActivity;
import com.qualanor.airbuddy.MusicPlayerActivity;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.airplay.AirPlayConfig;
import com.qualanor.airbuddy.airplay.AirPlayPasswordPrefs;
import com.qualanor.airbuddy.airplay.DigestAuth;
import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.analytics.ErrorReporter;
import com.qualanor.airbuddy.config.TimingConfig;
import com.qualanor.airbuddy.log.DebugLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import airtunes.raop.server.AudioPlayer;
import airtunes.raop.server.RtspResponse;
import airtunes.raop.server.StreamConfig;

/**
 * Fields here are written by the session thread and, through stopSession and closeSocket, by other
 * threads; only stopped is read back under the object lock.
 */
public class RtspSession extends Thread {

    final String empty = "";
    /**
     * Appended to the thread-exit log lines so they can be picked out of the log.
     */
    final String sessionTag = empty + "00";

    /**
     * Used for preferences, toasts, string resources, activity launches and the broadcast manager,
     * so it must be non-null before run starts.
     */
    Context context = null;
    /**
     * Wraps the socket's input stream and is closed when run ends; run itself reads raw bytes from
     * socket.getInputStream().
     */
    private BufferedReader reader = null;
    /**
     * Set to null after a TEARDOWN and at the end of run; the run loop and isClosed both test it
     * for null.
     */
    private Socket socket = null;

    /**
     * Plain AES key recovered by rsaDecrypt from the ANNOUNCE rsaaeskey line; it stays null if
     * that line is missing or decryption fails, and SETUP passes it on unchanged.
     */
    private byte[] aesKey = null;
    /**
     * Raw IV bytes from the ANNOUNCE aesiv line, Base64-decoded; SETUP passes them to the player
     * with the key.
     */
    private byte[] aesIv = null;

    /**
     * Created by initLosslessPlayer during SETUP; FLUSH, volume changes, the audio-focus check in
     * run and stopAudio all act on it only when it is non-null.
     */
    private AudioPlayer audioPlayer = null;
    /**
     * Set by closeSocket and copied into the run loop's local flag inside a synchronized block, so
     * a close from another thread ends the loop after the current request.
     */
    public boolean stopped = false;
    /**
     * Set only by stopSession, so stopAudio can tell an explicit stop apart from the client
     * hanging up and never keeps audio alive after an explicit stop.
     */
    private boolean stopRequested = false;
    private PrivateKey privateKey;
    /**
     * One integer per space-separated token of the fmtp attribute; a token that is not a number
     * becomes 0 through parseIntValue.
     */
    private int[] fmtpValues;
    /**
     * Raw fmtp text, passed whole to the decoder path in setupDecoder.
     */
    private String fmtpLine = null;
    private String ignoredValue = null;
    /**
     * Second token of the rtpmap attribute; only "applelossless", compared without case, lets
     * SETUP create a player.
     */
    private String codecName = null;

    /**
     * Decoder used instead of audioPlayer when useAudioDecode is true; initLosslessPlayer sets it
     * to null so that only one of the two is active.
     */
    private AudioDecode audioDecoder = null;
    /**
     * Fixed once in the constructor from shouldDecode.
     */
    private boolean useAudioDecode = false;
    /**
     * True while stopAudio has left playback running after the session ended; isClosed reports
     * false as long as it is set.
     */
    public boolean keepAlive = false;

    /**
     * MAC address bytes of the local interface; they go into the Apple-Response block after the
     * local IP address.
     */
    byte hwAddr[];

    private static final Pattern headerSeparator = Pattern.compile("(.*)\r\n\r\n");

    /**
     * Millisecond clock time of the last progress calculation; sendProgressUpdate adds the whole
     * seconds since then to position.
     */
    public long startTime;

    /**
     * Track length as computed in parseProgress, sent unchanged with each progress broadcast.
     */
    public long duration;
    /**
     * Playback position from parseProgress; sendProgressUpdate advances it by the elapsed whole
     * seconds.
     */
    public long position;

    // Timer started for demo mode sessions
    Timer progressTimer = null;

    // Broadcast Channel
    LocalBroadcastManager broadcastManager;

    /**
     * Loop guard for run, set when the client closes the stream, on TEARDOWN, on an IOException,
     * when a player launch is deferred, or from the audio-focus check.
     */
    private boolean finished = false;

    /**
     * Set by parseMetadata from the minm tag; together with artist, album and hasAlbumArt it
     * decides whether launchPlayerIfNeeded opens the player.
     */
    public String trackName = null;
    /**
     * Set from the asar tag of the metadata block.
     */
    public String artist = null;
    /**
     * Set from the asal tag of the metadata block.
     */
    public String album = null;
    /**
     * True only after saveAlbumArt has written the file; sendAlbumArtUpdate adds the file path
     * only when it is set.
     */
    public Boolean hasAlbumArt = false;

    /**
     * Created and registered at the start of run and unregistered at its end, so it receives
     * playback-info requests only while the session runs.
     */
    BroadcastReceiver receiver;

    /**
     * Set by launchPlayer so the music player activity opens at most once per session.
     */
    public boolean activityLaunched = false;

    /**
     * First X-Apple-Client-Name value seen; later requests never replace it, and it is handed to
     * the player activity as an extra.
     */
    private String clientName = null;

    /**
     * Raw text after "progress:" from the most recent SET_PARAMETER, kept even when it has fewer
     * than three parts.
     */
    public String progressText = null;

    /**
     * Divisor for the progress timestamps; it stays 1 unless the fmtp line has at least twelve
     * values.
     */
    int framesPerPacket = 1;

    // implementation of digest algorithm
    DigestAuth authenticator = null;

    // Audio Decoder workaround(s)

    boolean isPlaybackWorkaround() {
        
        // Get a reference to preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Return the default value false if not found
        return prefs.getBoolean("playback_workaround_2020", false);
    }

    // The special decoder path is disabled
    boolean shouldDecode() {
        // Always false, so useAudioDecode is false and SETUP always goes through
        // initLosslessPlayer.
        return false;
    }
       
    /**
     * Called from the constructor before this.socket is assigned, which is why it takes the socket
     * as a parameter; the MAC is looked up from the local IP the connection arrived on.
     */
    void loadHwAddr(Socket socket) {
        // Get the IP address from the socket
        String localIP = socket.getLocalAddress().getHostAddress();

        // Try to lookup the MAC address based on the local address
        String localMac = NetworkUtils.getMacForIp(localIP, ":");

        // Parse and store the MAC for future use
        hwAddr = parseHwAddr(localMac);

        return;
    }

    /**
     * Turns colon-separated hex octets into bytes, so "0a:1b" gives {10, 27} and "ff" becomes
     * (byte) -1; a part that is not hex throws NumberFormatException out to the constructor's
     * caller.
     */
    private byte[] parseHwAddr(String macStr) {
        byte ba[];
        String parts[];

        // using a null MAC instead
        if (macStr == null) {
            // Without a MAC, six zero bytes keep the challenge block the same size as with a real
            // address.
            ba = new byte[6];
        } else {
            // split around
            parts = macStr.split(":");

            // Allocate the bytes
            ba = new byte[parts.length];

            // Convert each octet in hex to base 10
            int i = 0;
            // The array has one byte per colon-separated part, so a string with more or fewer than
            // six parts changes the length of the challenge block.
            for (String s : parts) {
                // Integer.valueOf parses base 16 and byteValue keeps the low 8 bits, so values
                // from 128 to 255 become negative bytes with the same bit pattern.
                ba[i++] = Integer.valueOf(s, 16).byteValue();
            }
        }

        return ba;
    }

    /**
     * Sets up everything run and handleRequest need: the MAC bytes, the socket, the RSA key used
     * for both the challenge and the AES key, and an authenticator loaded from the stored password
     * preferences.
     */
    public RtspSession(Context context, byte[] macAddress, Socket socket, PrivateKey privateKey) throws IOException {

        // Get the hardware address for this network port
        loadHwAddr(socket);
        
        // Assigned after loadHwAddr, which works only from its parameter.
        this.socket = socket;
        // The same key signs the Apple-Challenge response in rsaEncrypt and decrypts the ANNOUNCE
        // AES key in rsaDecrypt.
        this.privateKey = privateKey;
        this.context = context;

        // Create the reader for socket data
        this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        // Create the digest authentication handler
        authenticator = new DigestAuth();

        // Set the realm to the fixed string
        authenticator.setRealm("raop");
        
        // Set the required password
        authenticator.setPassword(AirPlayPasswordPrefs.getPassword(context));

        // Set whether a password is required
        authenticator.setRequired(AirPlayPasswordPrefs.isPasswordRequired(context));

        // A daemon thread does not keep the JVM alive, so a session blocked in a socket read never
        // holds up process exit.
        setDaemon(true);

        // Read once here, so a later change to shouldDecode has no effect on a session that
        // already exists.
        useAudioDecode = shouldDecode();
    }
    
    /**
     * Marks the stop as explicit before closing, so that when the blocked read in run fails and
     * the loop ends, stopAudio shuts playback down instead of keeping it alive.
     */
    public synchronized void stopSession() {
        stopRequested = true;
        // Closing the socket unblocks the read in run, which then either returns -1 or throws an
        // IOException; both end the loop.
        closeSocket();
    }
    
    /**
     * Sets stopped before attempting the close, so the run loop exits at its next check even if
     * close throws.
     */
    public synchronized void closeSocket() {
        stopped=true;
    	try {
    		if (socket != null)
    			socket.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * A session counts as closed only after run has nulled the socket and no kept-alive playback
     * remains.
     */
    public synchronized boolean isClosed() {
    	return socket == null && keepAlive == false;
    }

    /**
     * Keeps only the digits before the first '.', so "12.75" gives 12; null, ".5" (empty first
     * part), "." (empty split array) and text that is not a number all give 0, and the failure is
     * reported with the request body only when rq is non-null.
     */
    long parseLongValue (String Value, RtspRequest rq) {

        long longValue = 0;

        try {
            if (Value != null && Value.contains(".")) {

                String[] splitValues = Value.split("\\.");
                // split drops trailing empty strings, so "." yields an empty array and index 0
                // throws the out-of-bounds exception caught below.
                longValue = Long.valueOf(splitValues[0]);
                
            } else {

                // Long.valueOf also throws NumberFormatException for null, so a missing value
                // falls through to the 0 default.
                longValue = Long.valueOf(Value);
            }

        } catch (NumberFormatException nfe) {

            // Catches cases where value provided is not a number
            if (rq != null) {
                ErrorReporter.reportError(nfe, rq.getBody());
            }

        } catch (ArrayIndexOutOfBoundsException oobe) {

            // Derived to add a check on the split values array
            if (rq != null) {
                ErrorReporter.reportError(oobe, rq.getBody());
            }
        }

        // Stays 0 on every failure path, so callers cannot tell a parse failure from a real zero.
        return longValue;

    }

    /**
     * Same truncation and fallback rules as parseLongValue, but a value outside the int range also
     * throws NumberFormatException and gives 0.
     */
    int parseIntValue (String Value, RtspRequest rq) {

        int intValue = 0;

        try {

            if (Value != null && Value.contains(".")) {

                String[] splitValues = Value.split("\\.");
                intValue = Integer.valueOf(splitValues[0]);

            } else {

                intValue = Integer.valueOf(Value);
            }

        } catch (NumberFormatException nfe) {
            if (rq != null) {
                ErrorReporter.reportError(nfe, rq.getBody());
            }

        } catch (ArrayIndexOutOfBoundsException oobe) {

            // Derived to add a check on the split values array
            if (rq != null) {
                ErrorReporter.reportError(oobe, rq.getBody());
            }
        }

        return intValue;
    }

        /**
         * Returns null when the request has no method or the socket has no local address;
         * otherwise it returns a finalized response, either 401 with a digest challenge, or 200 or
         * 501 after the method handler has updated session state. Authentication runs before any
         * handler, so a rejected request changes only clientName.
         */
        @SuppressWarnings("deprecation")
        public RtspResponse handleRequest(RtspRequest request) {

            // Initialize the response object with the expected response line
            RtspResponse response = new RtspResponse("RTSP/1.0 200 OK");

            // If the request does not have a method
            if(request.getMethod() == null) {

                // Set the response to null and return it
                response = null;

            } else {

                // Find the client name from the secondary header.
                String xAppleClientName = request.getHeader("X-Apple-Client-Name");

                // If the client name has not been set from the request and one has been found
                if (clientName == null && xAppleClientName != null) {

                    // Store the client name in the session
                    clientName = xAppleClientName;
                }

                // Extract the required tokens from the request's headers
                String authorization = request.getHeader("Authorization");
                String method = request.getMethod();
                String uri = request.getUri();

                // If password prompt is enabled and unauthenticated
                if(authenticator.needsAuthentication() && !authenticator.verify(authorization, method, uri)){

                    // If password prompt is enabled and no auth token returned, challenge it
                    response = new RtspResponse("RTSP/1.0 401 Unauthorized");

                    // Load the config before reading the server version
                    AirPlayConfig.getInstance();
                    response.addHeader("Server", "AirTunes/" + AirPlayConfig.sourceVersion);

                    // Send the challenge
                    response.addHeader("WWW-Authenticate", authenticator.createChallenge());
                    // Echoing CSeq lets the client match this response to its request.
                    response.addHeader("CSeq", request.getHeader("CSeq"));

                    // Prepare the response to be sent
                    response.finalize();

                } else {

                    // Fetch the Apple-Challenge header
                    String challenge = request.getHeader("Apple-Challenge");
                    // The challenge is answered whenever the header is present, whatever the
                    // method, and before the method-specific headers are added.
                    if (challenge != null) {

                        // Decode the Base 64 challenge to bytes
                        byte[] decodedChallenge = Base64.decode(challenge, Base64.DEFAULT);

                        // Get the local binding information to create a response
                        SocketAddress socketAddress = socket.getLocalSocketAddress();

                        // If there is some kind of issue with a null SocketAddress
                        if (socketAddress == null) {

                            // Give up and return
                            return null;

                        } else {

                            // It seems hacky, but we must cast to InetSocketAddress
                            byte[] sockLocalAddress = ((InetSocketAddress) socketAddress).getAddress().getAddress();

                            // Build the response from buffers
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // Block layout: decoded challenge, local IP bytes (4 for IPv4, 16 for
                            // IPv6), MAC bytes, then zeros up to 32; for example 16 + 4 + 6 = 26
                            // bytes gets 6 zero bytes of padding.
                            try {

                                // Write the decoded Apple-Challenge
                                byteArrayOutputStream.write(decodedChallenge);

                                // Write the local socket address
                                byteArrayOutputStream.write(sockLocalAddress);

                                // Write the network binding address
                                byteArrayOutputStream.write(hwAddr);

                                // Get the length required to align to 32 bytes
                                int paddingLength = 32 - byteArrayOutputStream.size();

                                // Pad with 0's for any loss in address length
                                for (int i = 0; i < paddingLength; ++i) {

                                    // Write a 0 byte
                                    byteArrayOutputStream.write(0);
                                }

                            } catch (IOException e) {
                                // ByteArrayOutputStream does not throw in practice, so this path
                                // only logs.
                                e.printStackTrace();
                            }

                            // Encrypt the 32 bytes of authenticated data to create the response
                            byte[] signature = rsaEncrypt(byteArrayOutputStream.toByteArray());

                            // Encode the response without padding or line breaks
                            response.addHeader("Apple-Response",
                                    Base64.encodeToString(signature, Base64.DEFAULT)
                                            .replace("=", "")
                                            .replace("\r", "")
                                            .replace("\n", "")
                            );
                        }
                    }

                    // OPTIONS answers with the list of methods the handler recognizes; POST and
                    // any other method fall through to 501 below.
                    if(method.contentEquals("OPTIONS")) {

                        // Add all the supported methods
                        response.addHeader("Public", "ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER");

                    } else if(method.contentEquals("ANNOUNCE")) {

                        // In MULTILINE mode the pattern matches every body line that starts with
                        // "a=", with group 1 holding the attribute name up to the first colon and
                        // group 2 holding the rest of the line.
                        response.addHeader("Audio-Jack-Status", "connected; type=analog");

                        // The below pattern picks out lines of the form "a=<type>:<value>" from request.
                        Pattern pattern = Pattern
                                .compile("^a=([^:]+):(.+)",
                                        Pattern.MULTILINE);

                        // Search for the patterns in the body of the request
                        Matcher matcher = pattern.matcher(request.getBody());

                        // For each pattern found in the ANNOUNCE request
                        while (matcher.find()) {

                            // If the group is fmtp (special case)
                            if (matcher.group(1).contentEquals("fmtp")) {

                                // Extract the format line from the group value and store it for later use
                                fmtpLine = new String(matcher.group(2));

                                // Pull out the stored values that were split on a space
                                String[] fmtpStrings = matcher.group(2).split(" ");

                                // A new array replaces the previous one on each fmtp line, so a
                                // second ANNOUNCE fully overwrites the format values.
                                fmtpValues = new int[fmtpStrings.length];

                                // For each fmtp in the group
                                for (int x = 0; x < fmtpStrings.length; ++x) {

                                    // Parse the integer value (all should be numbers)
                                    fmtpValues[x] = parseIntValue(fmtpStrings[x], request);
                                }

                                // The 12th value scales the progress timestamps
                                if (fmtpValues.length >= 12) {
                                    // With fewer than twelve values, framesPerPacket keeps its
                                    // earlier value, which is 1 for a new session.
                                    this.framesPerPacket = fmtpValues[11];
                                }

                            } else if (matcher.group(1).contentEquals("rsaaeskey")) {

                                // Encrypted data is an AES key
                                byte[] rsa_encrypted_aes_key = Base64.decode(matcher.group(2), Base64.DEFAULT);

                                // Decrypt the ciphertext back to a plaintext AES key
                                aesKey = rsaDecrypt(rsa_encrypted_aes_key);

                            } else if (matcher.group(1).contentEquals("fpaeskey")) {
                                // Ignore

                            } else if (matcher.group(1).contentEquals("aesiv")) {

                                // Store the aesiv for later use
                                aesIv = Base64.decode(matcher.group(2), Base64.DEFAULT);

                            } else if (matcher.group(1).contentEquals("rtpmap")) {

                                String rtpmap = new String(matcher.group(2));
                                // For a line such as "96 AppleLossless", the second token is taken
                                // as the codec name; a line with a single token leaves codecName
                                // unchanged.
                                String[] rtpmapSplit = matcher.group(2).split(" ");
                                // Only the codec name is kept; the payload number in front of it
                                // is dropped.
                                if (rtpmapSplit.length > 1) {

                                    // Store the codec name for later use
                                    codecName = rtpmapSplit[1];
                                }
                            }
                        }

                    } else if(method.contentEquals("SETUP")) {

                        // Search the transport field for the control port
                        String transportValue = request.getHeader("Transport");
                        // Transport carries the client ports as ";control_port=N" and
                        // ";timing_port=N"; a missing port stays 0 and is passed on as 0.
                        String controlPortString;
                        int controlPort = 0;
                        Pattern pattern = Pattern.compile(";control_port=(\\d+)");
                        Matcher matcher = pattern.matcher(transportValue);
                        if (matcher.find()) {
                            controlPortString = matcher.group(1);
                            // The regex matches only digits, so parseIntValue fails here only when
                            // the number is outside the int range, which also gives 0.
                            controlPort = parseIntValue(controlPortString, request);
                        }

                        // Search the transport field for the timing port
                        String timingPortString;
                        int timingPort = 0;
                        pattern = Pattern.compile(";timing_port=(\\d+)");
                        matcher = pattern.matcher(transportValue);
                        if (matcher.find()) {
                            timingPortString = matcher.group(1);
                            // Parsed the same way as the control port.
                            timingPort = parseIntValue(timingPortString, request);
                        }

                        // Initialize the player and get the port to use for the server
                        int serverPort = 0;
                        // Always false for sessions built by the constructor shown, so control
                        // reaches the regular path.
                        if (useAudioDecode) {
                            // special decoder
                            audioPlayer = null;

                            audioDecoder = new AudioDecode(context, fmtpValues[1]);
                            if (audioDecoder.isLoaded()) {
                                // The decoder is used only when it loaded; otherwise the regular
                                // lossless player takes over with the same ports.
                                serverPort = setupDecoder(aesIv, aesKey, fmtpLine, controlPort, timingPort, 6000);
                            } else {
                                // Fall back to the regular player when the decoder failed to load
                                serverPort = initLosslessPlayer(controlPort, timingPort);
                            }

                        } else {
                            // regular path
                            serverPort = initLosslessPlayer(controlPort, timingPort);
                        }

                        // The client's Transport value is echoed back with the local port
                        // appended; that port is 0 when no player was created.
                        response.addHeader("Transport", request.getHeader("Transport") + ";server_port=" + serverPort);
                        response.addHeader("Audio-Jack-Status", "connected");

                        // The timer is restarted only when a player is listening, and cancelled
                        // first so that a repeated SETUP never leaves two timers running.
                        if (serverPort != 0) {
                            cancelProgressTimer();
                            startProgressTimer();
                        }

                        // The session id is the same fixed value for every session.
                        response.addHeader("Session", "DEADBEEF");

                    } else if(method.contentEquals("RECORD")) {

                        // RECORD needs no extra headers

                    } else if(method.contentEquals("FLUSH")) {
                        // FLUSH is forwarded to whichever playback object exists; with neither, it
                        // only gets a 200 reply.
                        if(audioPlayer != null) {
                            audioPlayer.flush();
                        }

                        if (audioDecoder != null) {
                            audioDecoder.flush();
                        }

                    } else if(method.contentEquals("TEARDOWN")) {
                        // Only a response header; run closes the socket after this response has
                        // been written.
                        response.addHeader("Connection", "close");

                    } else if(method.contentEquals("GET_PARAMETER")) {

                        // Extract the Content-Type header
                        String contentTypeString = request.getHeader("Content-Type");
                        // Only a text/parameters request whose body mentions volume gets a body
                        // back, and the reported level is always the fixed 0.000000.
                        if (contentTypeString != null && contentTypeString.equalsIgnoreCase("text/parameters")) {

                            String body = request.getBody();
                            if (body != null && body.contains("volume")) {

                                response.addHeader("Content-Type", "text/parameters");
                                String volume = "volume: 0.000000\r\n";
                                response.setData(volume.getBytes());
                            }
                        }
                    } else if(method.contentEquals("SET_PARAMETER")) {

                        // Extract the Content-Type and Content-Len headers
                        Long contentLenObj = 0L;
                        // Header lookups on RtspRequest come from its own parsing of the request
                        // text, separate from the lowercase map that run built.
                        String contentTypeString = request.getHeader("Content-Type");
                        String contentLenString = request.getHeader("Content-Length");

                        if (contentLenString != null) {

                            try {
                                // A Content-Length that is not a number is reported and leaves the
                                // length at 0, so handleImage then skips saving.
                                contentLenObj = Long.parseLong(contentLenString);

                            } catch (NumberFormatException nfe) {
                                ErrorReporter.reportError(nfe, request.getBody());
                            }
                        }

                        // DMAP-tagged bodies carry track name, artist and album; parseMetadata
                        // reads them and broadcasts the result.
                        if(contentTypeString != null && contentTypeString.equalsIgnoreCase("application/x-dmap-tagged")) {
                            parseMetadata(request);

                        } else if(contentTypeString != null && contentTypeString.equalsIgnoreCase("image/jpeg")) {
                            // A JPEG body is saved to the album art file and then broadcast.
                            handleImage(request, contentLenObj);

                        } else if(contentTypeString != null && contentTypeString.equalsIgnoreCase("image/none")) {
                            // image/none normally arrives with no body, so handleImage clears
                            // hasAlbumArt and broadcasts an update without a file path, which
                            // removes the shown art.
                            handleImage(request, contentLenObj);

                        } else if(contentTypeString != null && contentTypeString.equalsIgnoreCase("text/parameters")) {

                            Matcher matcher;
                            String body = request.getBody();

                            // if body contains progress, then parsing progress text
                            if (body != null) {

                                if (body.contains("progress:")) {
                                    // Progress and volume are handled independently, so one body
                                    // can update both.
                                    parseProgress(body);
                                }

                                // get volume if it exists
                                matcher = Pattern.compile("volume: (.+)").matcher(body);
                                // The volume is read in decibels and turned into a linear gain of
                                // 10^(dB/20); for example -20 gives 0.1, and 0 gives 1.0.
                                if (matcher != null && matcher.find()) {

                                    double dbValue = 0;
                                    try {
                                        dbValue = Double.parseDouble(matcher.group(1));

                                    } catch (NumberFormatException nfe) {
                                        // A value that is not a number leaves dbValue at 0, which
                                        // means full gain 1.0.
                                        ErrorReporter.reportError(nfe, request.getBody());
                                    }

                                    // With -20 dB the player receives 65536 × 0.1 = 6553.6, in its
                                    // fixed-point scale where 65536 is unity, while the decoder
                                    // receives the plain 0.1.
                                    double volume = Math.pow(10, 0.05 * dbValue);

                                    if (audioPlayer != null)
                                        audioPlayer.setVolume(65536 * volume);

                                    if (audioDecoder != null)
                                        audioDecoder.setVolume(volume);
                                }
                            }

                        }

                    } else if(method.contentEquals("POST")) {
                        // POST replaces the 200 response with a 501, and any headers added
                        // earlier, such as Apple-Response, are lost.
                        response = new RtspResponse("RTSP/1.0 501 Not Implemented");

                    } else {

                        response = new RtspResponse("RTSP/1.0 501 Not Implemented");
                    }

                    // Load the config before reading the server version
                    AirPlayConfig.getInstance();
                    // Server and CSeq are added to every non-401 response, including 501 ones.
                    response.addHeader("Server", "AirTunes/" + AirPlayConfig.sourceVersion);

                    // Add the original CSeq header we received
                    response.addHeader("CSeq", request.getHeader("CSeq"));

                    // Finalize the response creation
                    response.finalize();
                }
            }

            // May still be null when the request had no method.
            return response;
        }

        /**
         * Creates the AudioPlayer only for the applelossless codec and returns the local port it
         * bound; any other codec shows a toast and returns 0, so SETUP advertises port 0 and
         * starts no timer.
         */
        int initLosslessPlayer(int controlPort, int timingPort) {

            int serverPort = 0;
            // Open the ports and store the local ports we binded to
            if (codecName != null && codecName.equalsIgnoreCase("applelossless")) {

                // Sets the app-wide playback flag that stopAudio clears again when playback really
                // ends.
                AirBuddyApp.airPlayRunning = true;

                audioDecoder = null;

                // StreamConfig bundles the ANNOUNCE keys and format with the client's control and
                // timing ports, so ANNOUNCE must come before SETUP for these to be set.
                audioPlayer = new AudioPlayer(context, new StreamConfig(aesIv, aesKey, fmtpValues, controlPort, timingPort));
                serverPort = audioPlayer.getServerPort();

            } else {
                NetworkUtils.showToast(context, context.getString(R.string.audio_codec_not_supported_toast));
            }

            return serverPort;
        }

        /**
         * Decoder counterpart of initLosslessPlayer with the same codec check; the returned port
         * comes from startDecoding.
         */
        int setupDecoder(byte[] aesIv, byte[] aesKey, String fmtpLine, int control_port, int timing_port, int fds) {

            int serverPort = 0;

            if (codecName != null && codecName.equalsIgnoreCase("applelossless")) {

                AirBuddyApp.airPlayRunning = true;

                serverPort = audioDecoder.startDecoding(aesIv, aesKey, fmtpLine, control_port, timing_port, fds);
            } else {
                NetworkUtils.showToast(this.context, context.getString(R.string.audio_codec_not_supported_toast));
            }

            return serverPort;
        }

        /**
         * Clears hasAlbumArt first, so when there is no body or the save fails, the broadcast that
         * follows carries no file path.
         */
        void handleImage(RtspRequest recvRq, long contentLen) {

            hasAlbumArt = false;

            if (recvRq != null) {

                if (contentLen > 0) {

                    ByteArrayOutputStream buffer;

                    // The body stream was set by run only when the stated Content-Length was
                    // positive.
                    buffer = recvRq.getBodyStream();

                    saveAlbumArt(buffer);
                }

            }

            // Sent even when nothing was saved, so listeners learn that the art was cleared.
            sendAlbumArtUpdate();
        }

        /**
         * PKCS#1 v1.5 encryption with the private key gives the signature the client checks
         * against the server's public key; any failure is logged and null is returned.
         */
        public byte[] rsaEncrypt(byte[] data) {
            byte[] encryptedData = null;
            try {
                
                 // "NONE" as the mode means the whole input is one RSA block, which works for the
                 // 32-byte challenge block.
                 Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
                
                cipher.init(Cipher.ENCRYPT_MODE, privateKey);
                encryptedData = cipher.doFinal(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return encryptedData;
        }

    /**
     * Recovers the AES key that the client encrypted with OAEP padding; any failure is logged and
     * null is returned, which leaves aesKey null.
     */
    public byte[] rsaDecrypt(byte[] data) {

        byte[] decryptedData = null;
        try {

            Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPPadding");

            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            decryptedData = cipher.doFinal(data);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedData;
    }

    /*
     * The thread this RTSP Session runs in
     *
     * The primary purpose is to accept incoming RTSP requests, parse them, deliver them to the handler,
     * send any  response received, and tidy up the resources consumed by it once the connection
     * is closed.
     * 
     */
    @Override
    public void run() {

        // Initialize the stop flag from the session member (could be already stopped)
        boolean requestedStop = stopped;

        // Initiate the receiver (action with other threads)
        registerReceiver();

        // Stay in listening loop while the thread is running and no stop was requested
        while(socket != null && !requestedStop && !finished) {

            // Each iteration handles exactly one request: read, parse, maybe launch the player,
            // answer, then check for TEARDOWN, audio focus and an external stop.
            try {

                // Get the input stream from the socket
                InputStream inputStream = socket.getInputStream();

                // Check for a null input stream
                if (inputStream == null) {

                    DebugLog.logFiltered("RTSPSession", "InputStream from socket is null. Quitting thread. " + sessionTag);
                    finished = true;
                    // continue goes back to the loop test, which ends because finished is now set.
                    continue;

                } else {

                    // Buffer for the first block of the request
                    final int MAX_REQUEST_LENGTH = 8192;
                    // Headers are parsed only from what this first read returns, so a request line
                    // and headers longer than 8192 bytes, or split across reads, are cut short.
                    byte[] requestData = new byte[MAX_REQUEST_LENGTH];

                    // Catch the size of the input
                    int len = inputStream.read(requestData, 0, MAX_REQUEST_LENGTH);

                    // The read returns -1 when the client closes the connection.
                    if(len <= 0) {

                        // Mark the server as stopped
                        DebugLog.logFiltered("RTSPSession", "Socket closed by client. Quitting thread. " + sessionTag);
                        // Hook called when the client ends the stream, before the loop exits.
                        onSocketClosed();

                        finished = true;
                        continue;

                    } else {

                        // Convert the byte array to a character array reader
                        ByteArrayInputStream byteArray = new ByteArrayInputStream(requestData, 0, len);
                        // This reader works on a copy of the first block and feeds only the
                        // content-length lookup; the RtspRequest is built separately from the same
                        // bytes.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(byteArray));

                        Properties method = new Properties();
                        Properties contentType = new Properties();
                        Properties headers = new Properties();
                        Properties parms = new Properties();

                        // Header names are stored in lowercase, and a repeated header keeps the
                        // last value.
                        parseRequestHeaders(reader, method, contentType, headers);

                        // Pull method information from the received request
                        String command = method.getProperty("method");

                        // Track the length of the content received (if present)
                        long contentLen = Long.MAX_VALUE;

                        // Track the content length properly if set
                        long statedContentLength = 0;
                        // The key is lowercase because parseRequestHeaders lowercases header
                        // names.
                        String contentLengthStr = headers.getProperty("content-length");

                        // Parse the content length value
                        if (contentLengthStr != null) {
                            try {
                                // A value that is not a number leaves the Long.MAX_VALUE marker in
                                // place, which is then treated like a missing header.
                                contentLen = Integer.parseInt(contentLengthStr);
                            } catch (NumberFormatException ex) {
                            }
                        }

                        // Detect whether any content was set in the request we parsed
                        if (contentLen != Long.MAX_VALUE) {

                            // A Content-Length heading was set
                            statedContentLength = contentLen;
                        }

                        // End of headers is marked by CRLF,CRLF bytes
                        boolean endOfHeaders = false;
                        
                        // The index of the start of the body data
                        int dataBodyStart=0;
                        
                        // Find the point where the headers end
                        while(dataBodyStart < len) {

                            // Looking for 0x0D, 0x0A, 0x0D, 0x0A pattern
                            if(requestData[dataBodyStart] == 0x0D) {

                                // OK at 0x0D, check for 0x0A next so, 0x0D, 0x0A
                                dataBodyStart++;
                                // Each match moves the index past the byte just checked; with the
                                // sequence at 196 to 199, the break leaves the index on 199.
                                if(requestData[dataBodyStart] == 0x0A) {

                                    // OK at 0x0A, check for next 0x0D
                                    dataBodyStart++;
                                    if(requestData[dataBodyStart] == 0x0D) {

                                        // OK at next 0x0D, check for next 0x0A
                                        dataBodyStart++;
                                        if(requestData[dataBodyStart] == 0x0A) {

                                            // Found the sequence
                                            endOfHeaders = true;
                                            // Leaves the index on the final 0x0A; the increment
                                            // after the loop moves it to the first body byte, for
                                            // example 199 to 200.
                                            break;
                                        }
                                    }
                                }
                            }

                            // Increase the index to the next position
                            dataBodyStart++;
                        }

                        // By now, we know the start of the body
                        dataBodyStart++;
                        
                        // Internally buffer the body data
                        ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
                        
                        // Add any extra data to the body that was in the initial packet
                        long actualContentLength = 0;
                        
                        // Verify that data was received after the headers
                        if(dataBodyStart < len) {

                            // Write the extra data directly to the end of the output
                            requestBody.write(requestData, dataBodyStart, len - dataBodyStart);
                            // Counts body bytes for the length check; with 300 bytes read and the
                            // body starting at 200, 100 body bytes came in the first block.
                            actualContentLength += ((long) len - dataBodyStart);
                        }

                        // Already read some body data, so account for it
                        if(dataBodyStart < len) {
                            // Continuing that example with Content-Length 250, 150 bytes are still
                            // to be read from the stream.
                            contentLen -= ((long) len - dataBodyStart);
                            
                        } else {
                            
                            // If the headers did not end or no length was set
                            if (!endOfHeaders || contentLen == Long.MAX_VALUE) {

                                // Set the expected length of the contents to 0
                                contentLen = 0;
                            }
                        }
                        
                        // Continue while there is still data left to consume
                        final int BUF_SIZE = 512;
                        byte buffer[] = new byte[BUF_SIZE];
                        // Reads the rest of the body in chunks of up to 512 bytes until the stated
                        // length is used up; a read returning -1 ends the loop through the len
                        // test.
                        while (len >= 0 && contentLen > 0) {
                            
                            // Read up to buffer size at a time
                            len = inputStream.read(buffer, 0, BUF_SIZE);
                            
                            // Take it off the stated length
                            contentLen-=len;
                            
                            // Only positive reads are stored, so the body never receives bytes
                            // from a failed read.
                            if (len > 0) {
                                requestBody.write(buffer, 0, len);
                                actualContentLength+=len;
                            }
                        }
                        
                        // Parse out the headers into a request
                        String requestText = null;
                        RtspRequest recvRq;

                        // Decode the first block of the request as text
                        requestText = new String(requestData, "UTF-8");

                        if(DebugLog.isDebugEnabled()) {
                            // Only the part before the first blank line is logged, so bodies are
                            // not written to the debug log here.
                            DebugLog.logFiltered("RTSPSession", "RTSP Req: \n\t" + formatForLog(extractHeaders(requestText)));
                        }

                        // Build the request object and parse the content
                        recvRq = new RtspRequest(requestText);

                        // If there was additional data
                        if (statedContentLength > 0) {

                            // Store the body into the request
                            recvRq.setBodyStream(requestBody);

                            // Dump out the content if not an image
                            String theContentType = recvRq.getHeader("Content-Type");
                            // Image bodies are binary, so only other content types are logged as
                            // text.
                            if(theContentType == null || theContentType.contains("image/") == false) {

                                if(DebugLog.isDebugEnabled()) {
                                    DebugLog.logFiltered("RTSPSession", "RTSP Content: \n\t" + formatForLog(recvRq.getBody()));
                                }
                            }

                            // If the actual length of the request differs from the expected value
                            if (actualContentLength != statedContentLength) {

                                // Print a warning
                                DebugLog.logFiltered("RTSPSession", "content_length=" + statedContentLength + " Written=" + actualContentLength);
                            }
                        }

                        // Launch the player if needed
                        int result = launchPlayerIfNeeded();
                        // Runs before handleRequest, so it sees state set by earlier requests,
                        // such as metadata from the previous SET_PARAMETER; a nonzero result ends
                        // the session without handling or answering this request.
                        if (result != 0) {
                            finished = true;
                        }
                        
                        // The response to eventually send back to the client
                        RtspResponse rsp = null;

                        // If still running
                        if (!finished) {
                            // Skipped once finished is set, so no response is sent in that
                            // iteration.
                            rsp = handleRequest(recvRq);
                        }

                        if (rsp != null) {
                            // send the RTSP response
                            String responseText = rsp.getHeaderText();
                            if(DebugLog.isDebugEnabled()) {
                                DebugLog.logFiltered("RTSPSession", "RTSP RSP: \n\t" + formatForLog(responseText));
                                // Logging data.length needs the response's data array to be
                                // non-null, which the later length check also relies on.
                                DebugLog.logFiltered("RTSPSession", "rsp.data.length=" + rsp.data.length);
                            }
                            try {
                                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                                out.write(responseText);
                                out.flush();

                                // If additional response data was created that can be sent back
                                if(rsp.data.length > 0) {

                                    DataOutputStream dataOut = new DataOutputStream(socket.getOutputStream());
                                    dataOut.write(rsp.data);
                                    dataOut.flush();
                                }

                            } catch (IOException e) {
                                // A failed write is only logged; the loop continues and the next
                                // read then fails or sees the end of the stream.
                                e.printStackTrace();
                            }
                        }

                        // Check if a TEARDOWN was received
                        if ("TEARDOWN".equals(recvRq.getMethod())) {

                            // The thread ends after the teardown was received
                            DebugLog.logFiltered("RTSPSession", "TEARDOWN Request. Quitting thread");
                            // The socket is closed only after the response has been written, and
                            // setting it to null both ends the loop and makes isClosed true once
                            // keepAlive is false.
                            socket.close();
                            socket = null;
                            finished = true;
                        }
                    }
                    
                } // end else

            } catch (IOException e) {

                try {
                    DebugLog.logFiltered("RTSPSession", "Server Internal Error, IOException. Quitting thread.\n" + e.getMessage());
                    // Any IOException from reading or parsing ends the session; the nested catch
                    // keeps a logging failure from escaping run.
                    finished = true;
                } catch (Throwable t1) {
                }
            }

            // Checked before releasing and exiting to handle when an audio focus loss occurred
            if (audioPlayer != null) {

                // This assignment replaces whatever finished held, so while a player exists, its
                // audio-focus state decides whether the loop continues.
                finished = audioPlayer.isAudioFocusLost();
                if (finished) {
                    DebugLog.logFiltered("RTSPSession", "Audio Focus Lost.  Quitting thread.\n");
                }
            }

            // Update the stopped status and loop back until told otherwise
            synchronized (this) {
                // Read under the lock that closeSocket holds, so a stop from another thread is
                // seen at the next loop test.
                requestedStop = stopped;
            }
        }

        // If the progress timer has not been cleared out
        cancelProgressTimer();

        // Let UI know the player has stopped
        sendStopUpdate();

        // Remove the receiver
        unregisterReceiver();

        // Stops audio decoding
        stopAudio();

        // Exiting run()
        DebugLog.logFiltered("RTSPSession", "Ending Session. [S]. " + sessionTag);

        // Runs after the timer, UI, receiver and audio cleanup; the inner finally still closes the
        // socket when closing the reader throws.
        try {
            try {
	            if(reader != null) {
	            	reader.close();
	            }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                if(socket!=null) {
                    socket.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Cleared here so isClosed reports true whenever keepAlive is false.
        socket=null;
        
        DebugLog.logFiltered("RTSPSession", "Ending Session. [D]. " + sessionTag);
    }
    
	/**
	 * Returns the text before the first blank line, or the whole string when there is none; split
	 * never returns null, so the null check has no effect.
	 */
	String extractHeaders(String req) {
    	
      if(req == null) return null;
      
      String[]  splitHeaders;
      String    headers = null;
      
      splitHeaders = req.split("\r\n\r\n");
      
      if(splitHeaders != null)
      	headers = splitHeaders[0];
      
      return headers;
    }
    
    /**
     * Trims the text and indents each following line with a tab so multi-line requests stay
     * readable under the log prefix.
     */
    String formatForLog(String in) {
    	
    	return in.trim().replaceAll("\n", "\n\t");
    }
      
    // Stop the audio playback when the session ends
	public void stopAudio() {

        // With no player or decoder, nothing needs stopping and keepAlive is left unchanged.
        if (audioPlayer != null || audioDecoder != null) {

            // Check if playback workaround is enabled and if not stopping
            if (!stopRequested && isPlaybackWorkaround() && AirBuddyApp.mediaServerRunning) {

                // Keep the audio running after the session ends
                keepAlive = true;

            } else {

                // End the audio playback
                AirBuddyApp.airPlayRunning = false;

                // Shutdown runs only on the else branch: after an explicit stop, with the
                // workaround preference off, or when the media server is not running.
                if(audioPlayer != null) {
                	audioPlayer.shutdown();
                }

                if (audioDecoder != null) {
                    audioDecoder.stopDecoding();
                }
                
                // Mark the keepAlive property as being off again
                keepAlive = false;

            }
        }
    }

    /**
     * Empty hook called from run when the client closes the stream; a subclass can override it
     * because it is package-private and the class is not final.
     */
    void onSocketClosed() {
    }

    /**
     * Parse the HTTP headers into the corresponding property buckets.
     *
     * @param requestReader contains the request to parse
     * @param method to contain the method and uri of the request (ANNOUNCE, SETUP, etc...)
     * @param contentType unused
     * @param headers to receive the headers (if present)
     */
    private void parseRequestHeaders(BufferedReader requestReader, Properties method, Properties contentType, Properties headers) {

        try {

            // Read the request line
            String line = requestReader.readLine();
            if (line != null) {

                // Create a tokenizer to break up the request line
                StringTokenizer st = new StringTokenizer(line);

                // Store the command being sent in the RTSP request
                method.put("method", st.nextToken());

                String uri = null;
                try {
                    // A request line with only a method leaves uri null, so no "uri" entry is
                    // stored.
                    uri = st.nextToken();
                } catch (NoSuchElementException nsee) {
                }

                // Headers are read only when the request line also has a protocol version
                if (st.hasMoreTokens()) {

                    // Get the next line to process
                    line = requestReader.readLine();

                    if (line != null) {

                        while (line != null) {

                            // A blank or whitespace-only line ends the header block.
                            if (line.trim().length() <= 0) {

                                // Stop processing the input if an empty line was found
                                break;
                            }

                            int colon = line.indexOf(':');
                            // Lines without a colon are skipped, and the value is everything after
                            // the first colon, so further colons stay in it.
                            if (colon >= 0) {
                                // Get the header name and convert to lowercase
                                String headerName = line.substring(0, colon).trim().toLowerCase();

                                // Get the header value
                                String headerValue = line.substring(colon + 1).trim();

                                // Store the header and its value in the pool
                                headers.put(headerName, headerValue);
                            }

                            // Get the next line
                            line = requestReader.readLine();
                        }
                    }
                }

                // The uri is stored even when headers were not read.
                if (uri != null) {

                    // set the uri
                    method.put("uri", uri);
                }
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * Only demo mode gets a timer: a single StreamCheckTask runs once after the refresh interval,
     * given in seconds and converted to milliseconds.
     */
    private void startProgressTimer() {

        if (AirBuddyApp.isDemoMode()) {
            progressTimer = new Timer();
            progressTimer.schedule(new StreamCheckTask(this, this), TimingConfig.getRefreshInterval() * 1000);
        }
    }

    /**
     * Cancelling and clearing it lets SETUP and the end of run call this repeatedly.
     */
    private void cancelProgressTimer() {

        // Cancel the timer and discard it
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Uses the application context, which is why NEW_TASK is needed to start an activity from
     * outside an activity.
     */
    void showDemoExplanation() {

        // Create an intent for the explanation page
        Intent explainIntent = new Intent(AirBuddyApp.getAppContext(), DemoExplanationActivity.class);

        // Start in a new task, from the background
        explainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        explainIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);

        // Start the activity
        AirBuddyApp.getAppContext().startActivity(explainIntent);

    }

    /**
     * One fixed file in the app's files directory, so each new image overwrites the last one and
     * listeners always get the same path.
     */
    String getAlbumArtPath() {
        // Get a handle to the app folder + album art file name
        return context.getApplicationContext().getFilesDir().getAbsolutePath() + "/current_album_art.jpg";
    }

    /**
     * Writes the whole buffered body to the album art file; hasAlbumArt becomes true only after
     * the write and close succeed, and a missing directory leaves it false without logging.
     */
    private void saveAlbumArt(ByteArrayOutputStream albumArt) {

        if (albumArt == null) {
            return;
        }

        // Get the fully qualified path to the album art file name
        String oPath = getAlbumArtPath();

        // Assume failure
        hasAlbumArt = false;

        try {

            // Create the output stream
            OutputStream out = new FileOutputStream(oPath);

            if (out != null) {

                albumArt.writeTo(out);
                out.close();

                // If this worked, then set the flag to true
                hasAlbumArt = true;
            }

        } catch (FileNotFoundException fe) {

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks a DMAP block made of items with a 4-byte tag, a 4-byte big-endian length and the
     * value, counting down the bytes left. For example, an mlit container holding one minm item
     * with 5 bytes totals 21 bytes: mlit takes 8 and leaves 13, and minm takes 8 + 5 and leaves 0.
     */
    void parseMetadata(RtspRequest recvRq) {

        // Convert the buffer's contents into a byte array and get length
        ByteArrayOutputStream metadataRaw = recvRq.getBodyStream();
        // The body stream is present only when run saw a positive Content-Length.
        byte[] metadataBytes = metadataRaw.toByteArray();

        // Create an input stream from the bytes
        ByteArrayInputStream metadataBuffer = new ByteArrayInputStream(metadataBytes, 0, metadataBytes.length);

        // Start the read position at the beginning
        int rBytes = metadataBytes.length;

        while (rBytes > 0) {

            // Get the 4-character tag
            String tag = RtspSession.readString(metadataBuffer, 4);

            // Get the 4-byte 32-bit length field
            int slen = RtspSession.readInt32(metadataBuffer);

            // The value must fit within the bytes that remain in the buffer
            if (slen < 0 || slen > metadataBuffer.available()) {
                // Report an invalid length value
                AnalyticsTracker.trackMusicPlayer("rtsp_dmap_parsing", "invalid len " + slen + " \n  at " + new String(metadataBytes));
                break;
            }

            // If parsing the minm tag
            if(tag.equalsIgnoreCase("minm")) {

                // Each recognized string tag replaces the previous value, so a later block
                // overwrites earlier metadata.
                trackName = RtspSession.readString(metadataBuffer, slen);

            } else if (tag.equalsIgnoreCase("asar")) {

                artist = RtspSession.readString(metadataBuffer, slen);

            } else if (tag.equalsIgnoreCase("asal")) {

                album = RtspSession.readString(metadataBuffer, slen);

            } else {

                // Treating mlit as length 0 accounts for only its 8-byte header, so the parser
                // goes on into the items it contains.
                if (tag.equalsIgnoreCase("mlit")) {

                    // Container tag: continue with the tags it contains
                    slen = 0;
                } else {

                    // skip tag if length > 0
                    if (slen > 0) {
                        // Create a buffer to hold the value
                        byte[] buffer = new byte[slen];

                        // Read the value into the buffer
                        metadataBuffer.read(buffer, 0, slen);

                    } else {
                        // Report an invalid length value
                        AnalyticsTracker.trackMusicPlayer("rtsp_dmap_parsing", "invalid len " + slen + " \n  at " + new String(metadataBytes));

                        // A zero-length unknown item still counts as 8 bytes, so the walk keeps
                        // moving forward.
                        slen = 0;
                    }
                }
            }

            // Add 8 to the length of the field to bypass the tag and length header
            slen += 8;

            // Reduce the length remaining
            rBytes -= slen;
        }

        // Update any view/activity that might be listening
        sendMetadataUpdate();
    }

    /**
     * Reads until len bytes are filled; on an IOException or IndexOutOfBoundsException it stops
     * and returns the partly filled buffer, with the unread bytes left at zero.
     */
    private static byte[] readFully(InputStream in, int len) {

        int read = 0;

        // Create a buffer of the specified size
        byte b[] = new byte[len];

        // While the value buffer is not full
        while(read < len) {

            // How much remains to be read
            int readAmount = len - read;

            // read may return fewer bytes than asked, so the offset advances by what actually
            // arrived.
            try {

                // Read data starting at the offset and up to the amount specified
                read += in.read(b, read, readAmount);

            } catch (IOException e) {
                e.printStackTrace();
                break;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                break;
            }
        }

        // Return the buffer
        return b;
    }

    /**
     * Read a 32 bit (4 byte) integer from the stream.
     *
     * The input stream is treated to be in big endian format.
     *
     * @param inputStream the input stream to read from
     * @return the int that was read
     */
    private static int readInt32(InputStream inputStream) {

        // The 32 bit unsigned integer
        int rInt32 = 0;

        // Read a full buffer-of-bytes
        byte[] buff = RtspSession.readFully(inputStream, 4);

        // Combine the bytes to create the integer
        for (int byteIdx = 0; byteIdx < 4; ++byteIdx) {

            // Shift by 8 bits each time - make space for the next batch
            rInt32 <<= 8;

            // Fill the vacated space of 8 bits with the next byte
            rInt32 += buff[byteIdx] & 0xFF;
        }

        // Return the read integer
        return rInt32;
    }

    /**
     * Take an input stream and convert the contents to a string
     *
     * @param inputStream with bytes to convert
     * @param len of the content in bytes
     */
    private static String readString(InputStream inputStream, int len) {

        // The byte count is exact, so a multi-byte UTF-8 character is decoded correctly only when
        // its bytes fall inside len.
        byte[] buffer = readFully(inputStream, len);

        // DMAP strings are UTF-8
        return new String(buffer, Charset.forName("UTF-8"));
    }
    int launchPlayerIfNeeded() {

        // Launches the music player once per session, when audio is set up,
        // the media server is not running and some metadata or album art is known.

        // The method returns 0 unless launching was deferred

        // If the player was already launched, no audio is set up or the media server is running
        if (activityLaunched || (audioPlayer == null && audioDecoder == null) || AirBuddyApp.mediaServerRunning) {

            // Once the player is up, or when there is nothing to play, or the media server is
            // running, there is nothing to launch and the session continues.
            return 0;
        }

        // If there is no album art or metadata
        if (trackName == null && artist == null && album == null && !hasAlbumArt) {

            // With audio set up but nothing to show yet, the launch waits for a later request that
            // brings metadata or album art.
            return 0;
        }

        // Only this path can return -1, which run treats as the end of the session.
        return launchPlayer();
    }

    /*
     * Launches the player activity and sets the activityLaunched flag,
     * or shows a toast and returns -1 if a demo mode action is pending.
     */
    int launchPlayer() {

        // When AirBuddyApp.inForeground is true, the user gets a toast and -1 is returned with
        // activityLaunched still false; otherwise the player opens once and 0 is returned.
        int rc = 0;

        // If a demo mode action is pending
        if (AirBuddyApp.inForeground) {

            // Notify the user what is going on
            NetworkUtils.showToast(context, context.getString(R.string.demo_mode_action_pending_toast));

            // Flag the error
            rc = -1;

        } else {

            // Set the flag to say it has been launched so we launch only once
            activityLaunched = true;

            // Construct an intent to launch the music player
            Intent musicPlayerIntent = new Intent(context, MusicPlayerActivity.class);

            // If the name of the client is known
            if (clientName != null) {

                // Pass it into the new player to display
                musicPlayerIntent.putExtra("x_apple_client_name", clientName);

            }


            // Start in a new task, from the background
            musicPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is needed because the session context is not an activity.
            musicPlayerIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);

            // Start the activity
            context.startActivity(musicPlayerIntent);

        }

        return rc;

    }
    
    /**
     * Assigns broadcastManager, which every send method uses, so those methods need run to have
     * called this first.
     */
    void registerReceiver(){
    	
    	broadcastManager = LocalBroadcastManager.getInstance(context);

        // Create an event receiver
        receiver = new PlaybackInfoReceiver(this);

        // Attach only to the playback info event
        IntentFilter filter = new IntentFilter();
        // The receiver reacts only to GET_MUSIC_PLAYBACK_INFO broadcasts.
        filter.addAction("GET_MUSIC_PLAYBACK_INFO");

        // Register this receiver to handle any media playback broadcasts
        broadcastManager.registerReceiver(receiver, filter);
    }
    /**
     * getInstance returns the same local manager that registerReceiver used.
     */
    void unregisterReceiver(){
		    	// Unregister the receiver
		    	LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Adds the whole seconds since startTime to position and moves startTime forward; for example,
     * 4500 ms later position grows by 4, and the 500 ms left over is dropped because startTime
     * jumps to now.
     */
    void sendProgressUpdate() {
        // Calculate the song position

        long end = new Date().getTime();
        position += (end - startTime) / 1000;

        // The elapsed time is counted once, so a later update adds only what passed since
        startTime = end;

        // Create the intent to announce a progress update
        Intent progressIntent = new Intent("MUSIC_PLAYER_PROGRESS_UPDATE");

        // Add the updated progress
        progressIntent.putExtra("duration", duration);
        // Position and duration keep the scale set by parseProgress.
        progressIntent.putExtra("position", position);

        // Make the call
        broadcastManager.sendBroadcast(progressIntent);
    }

    void sendAlbumArtUpdate() {

        // Create the intent to announce an album art update
        Intent albumArtIntent = new Intent("MUSIC_PLAYER_ALBUMART_UPDATE");

        // Only add if data set
        if(hasAlbumArt) {
            // Without saved art, the intent carries no file extra, which tells listeners there is
            // no album art.
            albumArtIntent.putExtra("albumart_file", getAlbumArtPath());
        }

        // Make the call
        broadcastManager.sendBroadcast(albumArtIntent);

    }

    /**
     * Sends only when at least one of track, artist and album is non-empty; the null or empty ones
     * are still included as they stand.
     */
    void sendMetadataUpdate() {

        // Don't bother sending unless one of the values is set (neither null nor empty string)
        if (!((trackName == null || trackName.isEmpty()) &&
                (artist == null || artist.isEmpty()) &&
                (album == null || album.isEmpty()))) {

            // Create the intent to announce the update
            Intent metadataIntent = new Intent("MUSIC_PLAYER_METADATA_UPDATE");

            // Add the updated metadata
            metadataIntent.putExtra("track_name", trackName);
            metadataIntent.putExtra("artist", artist);
            metadataIntent.putExtra("album", album);

            // Make the call
            broadcastManager.sendBroadcast(metadataIntent);
        }
    }

    void sendStopUpdate() {

        // Send the stop message (if anyone is listening)
        Intent stopIntent = new Intent("MUSIC_PLAYER_STOP");
        // Sent once at the end of run, whether the session ended through TEARDOWN, an error or a
        // stop.
        broadcastManager.sendBroadcast(stopIntent);
    }

    void parseProgress(String body) {

        // Takes the text between the first and second colon of the body, so "progress:
        // 1000/5000/9000" gives "1000/5000/9000".
        String progress = body.split(":")[1].trim();
        // Stored before validation, so the raw text is kept even when it has fewer than three
        // parts.
        progressText = progress;

        if (progress != null) {
            String[] splitString = progress.split("/");
            if (splitString != null && splitString.length >= 3) {
                // Resetting startTime here makes the sendProgressUpdate call below add almost
                // nothing.
                startTime = new Date().getTime();
                long ppos = parseLongValue(splitString[0], null);
				// Passing null as the request means parse failures here give 0 without being
				// reported.
				long pnow = parseLongValue(splitString[1], null);
				long pend = parseLongValue(splitString[2], null);
	            // Scale the timestamps relative to the start; the duration is rounded up
	            position = (pnow - ppos) / this.framesPerPacket;
	            // With start 1000, current 5000, end 9000 and framesPerPacket 3: position = 4000 /
	            // 3 = 1333, and duration = (8000 + 2) / 3 = 2667, which is 2666.67 rounded up.
	            duration = (pend - ppos + this.framesPerPacket - 1) / this.framesPerPacket;

                // Broadcasts only when all three values were present; otherwise position and
                // duration keep their previous values.
                sendProgressUpdate();
            }
        }
    }
}

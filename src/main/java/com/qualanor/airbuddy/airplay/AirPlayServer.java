/*
 * Runs the AirPlay listener. The constructor binds a server socket at or near the requested port
 * and starts a daemon thread running ConnectionAcceptor, which turns each accepted client into an
 * AirPlaySession. Sessions and their sockets are kept in static maps keyed by session id, so every
 * server instance in the process shares them. handleIntent receives playback status intents, looks
 * up the session named in the intent and updates its duration, position and rate or posts player
 * events. A static table maps file extensions to MIME types.
 */
package com.qualanor.airbuddy.airplay;

import android.content.Context;
import android.content.Intent;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.audio.AirTunesServer;
import com.qualanor.airbuddy.volume.VolumeController;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AirPlayServer {

    private static ConcurrentHashMap sessionSockets = new ConcurrentHashMap();
    private static ConcurrentHashMap connectionSockets = new ConcurrentHashMap();
    private static ConcurrentHashMap sessions = new ConcurrentHashMap();

    private static Hashtable mimeTypes = new Hashtable();

    private int port;
    private Thread listenerThread;
    private File rootDir; // unused
    String filesDir = null;

    static {
        // Each entry is an extension followed by its type, and every type ends with a space. The
        // tokenizer's default delimiters split on both spaces and tabs, so the tokens come out in
        // strict pairs, for example "css" then "text/css", giving 18 pairs.
        StringTokenizer st = 
	new StringTokenizer(
	"css" +        "\t\t" + "text/css "              +
	"js"  +        "\t\t\t" + "text/javascript "     +
	"htm" +        "\t\t" + "text/html "             +
	"html"+        "\t\t" + "text/html "             +
	"txt" +        "\t\t" + "text/plain "            + 
	"asc" +        "\t\t" + "text/plain "            +
	"gif" +        "\t\t" + "image/gif "             + 
	"jpg" +        "\t\t" + "image/jpeg "            +
	"jpeg"+        "\t\t" + "image/jpeg "            +
	"png" +        "\t\t" + "image/png "             +
	"mp3" +        "\t\t" + "audio/mpeg "            +
	"m3u" +        "\t\t" + "audio/mpeg-url "        +
	"pdf" +        "\t\t" + "application/pdf "       +
	"doc" +        "\t\t" + "application/msword "    +
	"ogg" +        "\t\t" + "application/x-ogg "     +
	"zip" +        "\t\t" + "application/octet-stream " +
	"exe" +        "\t\t" + "application/octet-stream " +
	"class" +      "\t\t" + "application/octet-stream " 
	);
       
	// Two tokens are taken per pass. This only works because the string holds an even number of
	// tokens.
	while (st.hasMoreTokens()) // public boolean hasMoreTokens() 
	    mimeTypes.put(st.nextToken(), st.nextToken());
    }

    private final int portRange = 90;
    AirTunesServer audioPlayer = null;
    final ServerSocket serverSocket;     // Server accept socket.
    long connectionCounter = 1;
    VolumeController volumeController = null;
    public ConcurrentLinkedQueue pendingQueue = null;

    public AirPlayServer(Context context, String macAddress, int port, String filesDir) throws IOException {

	this.port = port;
	this.filesDir = filesDir;

	rootDir = new File("/");
	serverSocket = createServerSocket(port); // public ServerSocket(int port)
	// The port actually bound is read back because it can differ from the requested one after a
	// fallback or a port 0 bind.
	this.port = serverSocket.getLocalPort(); // public int getLocalPort()

	volumeController = new VolumeController(context);

        // Accept client connections on a background thread.

	listenerThread = new Thread(new ConnectionAcceptor(this, this, context));
	listenerThread.setDaemon(true);
	listenerThread.start();
    }

    /**
     * Tries the requested port and then each following port. Once tryPort passes port + portRange
     * it switches to port 0, which lets the system pick a free port. For example, with 7000 it
     * tries 7000 through 7090, and when 7090 fails tryPort becomes 7091, which is 91 above the
     * start, so it falls back to 0.
     */
    ServerSocket createServerSocket(int port) throws IOException {
	ServerSocket s = null;
	int tryPort = port;
	boolean done = false;
	while(!done) {
	    try {
		s = new ServerSocket(tryPort); // public ServerSocket(int port)
		done = true;
	    } catch (IOException e) {
		// A failure at port 0 has no fallback left, so it throws. This happens at once if the
		// caller passed 0.
		if(tryPort==0) { // port 0 means try to grab one.
		    // if we go back after this iteration, throw exception
		    throw new IOException("socket create failed");
		}
		tryPort++;
		if(tryPort - port > portRange) {
		    // we have tried too many ports without success
		    // try port 0
		    tryPort = 0;
		}
	    }
	}
	return s;
    }

    // Stop the HTTP Server
    public void stop() {
	try {
	    // Closing the socket makes the blocked accept() in ConnectionAcceptor throw, which ends
	    // its loop. Without the close, join() would wait forever.
	    serverSocket.close(); // public void close()
	    listenerThread.join(); // public final void join()
	} catch (IOException e) {}
	  catch (InterruptedException e) {}
    }
    
    // Returns the port the server listens on.
    public int getPort() {
	return port;
    }

    public void setAudioPlayer(AirTunesServer player) {
	audioPlayer = player;
    }

    void notifyAudioPlayer() {
	if (audioPlayer != null) {
	    audioPlayer.stopAllSessions();
	}
    }

    // handle an internal intent
    void handleIntent(Intent intent) {
	String action = intent.getAction();
	if (action == null)
	    return;

	String session_id = intent.getStringExtra("x_apple_session_id");
	if (session_id == null)
	    return;

	AirPlaySession session = getSession(session_id);
	if (session == null)
	    return;

	if (action.equals("STATUS_UPDATE_PLAYBACK_INFO")) {

	    // The double extras are cast to long, so 12.9 becomes 12. The current field is passed as
	    // the default, so a missing extra leaves the value unchanged.
	    session.duration = (long) intent.getDoubleExtra("duration"         , session.duration);
	    session.position = (long) intent.getDoubleExtra("current_position" , session.position);
	    session.rate     = (long) intent.getDoubleExtra("rate"             , session.rate    );

	} else if (action.equals("STATUS_UPDATE_MP_READY")) {

	} else if (action.equals("STATUS_UPDATE_DURATION")) {

	    session.duration = (long) intent.getDoubleExtra("duration"         , session.duration);

	} else if (action.equals("STATUS_UPDATE_CURRENT_POSITION")) {

	    session.position = (long) intent.getDoubleExtra("current_position" , session.position);

	} else if (action.equals("STATUS_UPDATE_RATE")) {

	    session.rate     = (long) intent.getDoubleExtra("rate"             , session.rate    );

	} else if (action.equals("STATUS_UPDATE_MP_STATE_PLAYING")) {
	    // post play event
	    session.postVideoEvent("playing");

	} else if (action.equals("STATUS_UPDATE_MP_STATE_STOPPED")) {
	    // post stop event
	    session.postVideoEvent("stopped");
	    AirBuddyApp.mediaServerRunning = false;
		// Resets only from state 1. Any other player state is left untouched.
		if(session.playerState == 1) {
			session.playerState = 0;
		}

	} else if (action.equals("STATUS_UPDATE_MP_DESTROYED")) {

	} else if (action.equals("STATUS_UPDATE_MP_STATE_PAUSED")) {
	    // post pause event
	    session.postVideoEvent("paused");


        } else if (action.equals("STATUS_UPDATE_PP_STATE_STOPPED")) {
            // Picture player

            if (session.slideshowStarted) {
                session.cancelSlideshow(); // stop slideshow
                // The stop event posts only while the app is in the background. The category is
                // "slideshow" when a slideshow was running and "photo" otherwise.
                if (!AirBuddyApp.inForeground)
                    session.postMediaEvent("stopped", "slideshow");
                session.slideshowStarted = false;
            } else if (!AirBuddyApp.inForeground) {
                session.postMediaEvent("stopped", "photo");
            }
            // The cache is deleted on both branches, whether or not a slideshow was running.
            session.deleteCache();
            AirBuddyApp.upnpRunning=false;
			if(session.playerState == 2) {
				session.playerState = 0;
			}
        } else if (action.equals("DEMO_MODE_TIMER_EXPIRED")) {
            AirBuddyApp.mediaServerRunning=false;
            session.disconnect();
        }

    }

    void putSession(String session_id, AirPlaySession session) {
        // ConcurrentHashMap rejects null keys with a NullPointerException, so a null id is ignored
        // here instead of reaching put.
        if (session_id == null)
            return;
        sessions.put(session_id, session);
    }

    AirPlaySession getSession(String session_id) {
	// A null id returns null directly, because get on a ConcurrentHashMap would throw for a null
	// key.
	return session_id == null ? null : (AirPlaySession) sessions.get(session_id);
    }

    void removeSession(String session_id) {
        if (session_id != null)
            sessions.remove(session_id);
    }

    void putConnectionSocket(String session_id, Socket s) {
        if (session_id == null)
            return;
        connectionSockets.put(session_id, s);
    }

    Socket getConnectionSocket(String session_id) {
	return session_id == null ? null : (Socket) connectionSockets.get(session_id);
    }

    void putSessionSocket(String session_id, Socket s) {
        if (session_id == null)
            return;
        sessionSockets.put(session_id, s);
    }

    Socket getSessionSocket(String session_id) {
	return session_id == null ? null : (Socket) sessionSockets.get(session_id);
    }

    void removeSessionSocket(String session_id) {
        if (session_id != null)
            sessionSockets.remove(session_id);
    }
}

/*
 * Entry point for a reverse connection. The constructor records the client id and manager, numbers
 * the connection from a static counter, and passes itself and the socket to a new
 * ReverseConnectionHandler. Several pieces of static state are shared by every instance and built
 * when the class loads: the handler map, the counter, the extension-to-MIME table and one HTTP
 * date formatter. registerHandler stores a handler under a string key, and cancelTimers stops both
 * of the app's timers.
 */
package com.qualanor.airbuddy.airplay;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles one reverse connection for a client id by passing the socket to
 * ReverseConnectionHandler. It also cancels the owner's demo and position timers.
 */
public class ReverseReaderTask {

    final String logTag = "AirPlayClientReverseConnectionHandler";

    String clientId = null;
    AirPlayManager server = null;

    /**
     * Shared by all handlers and keyed by string. Null keys are skipped because ConcurrentHashMap
     * rejects them.
     */
    private static ConcurrentHashMap handlers = new ConcurrentHashMap();

    /**
     * Starts at 1 and rises by one for each constructed handler.
     */
    static long connectionCount = 1;
    static SimpleDateFormat httpDateFormat;
    //maps file extension to mime types
    private static Hashtable mimeTypes = new Hashtable();

    static {
        // StringTokenizer's default delimiters include space and tab, so the tab runs and trailing
        // spaces only separate tokens. The text yields css, text/css, js, text/javascript and so
        // on.
        StringTokenizer st = new StringTokenizer(
                "css" + "\t\t" + "text/css " +
                        "js" + "\t\t\t" + "text/javascript " +
                        "htm" + "\t\t" + "text/html " +
                        "html" + "\t\t" + "text/html " +
                        "txt" + "\t\t" + "text/plain " +
                        "asc" + "\t\t" + "text/plain " +
                        "gif" + "\t\t" + "image/gif " +
                        "jpg" + "\t\t" + "image/jpeg " +
                        "jpeg" + "\t\t" + "image/jpeg " +
                        "png" + "\t\t" + "image/png " +
                        "mp3" + "\t\t" + "audio/mpeg " +
                        "m3u" + "\t\t" + "audio/mpeg-url " +
                        "pdf" + "\t\t" + "application/pdf " +
                        "doc" + "\t\t" + "application/msword " +
                        "ogg" + "\t\t" + "application/x-ogg " +
                        "zip" + "\t\t" + "application/octet-stream " +
                        "exe" + "\t\t" + "application/octet-stream " +
                        "class" + "\t\t" + "application/octet-stream "
        );

        // Each pass takes an extension and then its type, so the list must stay in pairs. An odd
        // token count would make the second nextToken throw NoSuchElementException while the class
        // loads.
        while (st.hasMoreTokens())
            mimeTypes.put(st.nextToken(), st.nextToken());

        // Locale.US keeps day and month names in English whatever the device locale is. The GMT
        // zone matches the literal suffix in the pattern.
        httpDateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public ReverseReaderTask(AirPlayManager manager, Socket socket, String clientId) {
        this.clientId = clientId;
        this.server = manager;
        // The counter is incremented after use, so the first handler gets number 1.
        new ReverseConnectionHandler(this, socket, connectionCount);
        connectionCount++;
    }

    void registerHandler(String key, ReverseConnectionHandler value) {
        // A second handler under the same key replaces the first.
        if (key != null)
            handlers.put(key, value);
    }

    /**
     * Cancels the timer and then clears the field, so calling this again does nothing.
     */
    private void cancelCurrentTimer() {
        if (server.app.demoTimer != null)
            server.app.demoTimer.cancel();
        server.app.demoTimer=null;
    }

    /**
     * Cancels the timer and then clears the field, so calling this again does nothing.
     */
    private void cancelPositionTimer() {
        if (server.app.positionTimer != null)
            server.app.positionTimer.cancel();
        server.app.positionTimer=null;
    }

    /**
     * The demo timer is cancelled first, then the position timer; each step does nothing when its
     * timer is already null.
     */
    void cancelTimers() {
        cancelCurrentTimer();
        cancelPositionTimer();
    }

}

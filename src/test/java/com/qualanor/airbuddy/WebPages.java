/*
 * Runs a NanoHTTPD server that answers each request with the bytes and MIME type put for its exact
 * path, or with 404 otherwise. Static helpers open a request with given headers and read any
 * reply's body.
 */
package com.qualanor.airbuddy;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Test helper: a web server on the peer address (10.200.0.2) serving the pages a test puts, and a plain GET. */
public class WebPages extends NanoHTTPD {
    /**
     * Both maps are keyed by path and filled together by put, so serve finds a MIME type for every
     * body.
     */
    private final Map<String, String> mimes = new HashMap<String, String>();
    private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();

    public WebPages() throws IOException {
        // Port 0 lets the system pick a free port, which put reads back; the server is already
        // running when the constructor returns.
        super("10.200.0.2", 0);
        start();
    }

    /** Serves body at path; returns the page's URL. */
    public String put(String path, String mime, byte[] body) {
        mimes.put(path, mime);
        bodies.put(path, body);
        // Putting the same path again replaces its page.
        return "http://10.200.0.2:" + getListeningPort() + path;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Matched on the session URI only, which in NanoHTTPD excludes the query string.
        byte[] body = bodies.get(session.getUri());
        if (body == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "none");
        }
        return newFixedLengthResponse(Response.Status.OK, mimes.get(session.getUri()), new ByteArrayInputStream(body), body.length);
    }

    /** A GET with the given headers ("Name: value"). */
    public static HttpURLConnection get(String url, String... headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        for (String header : headers) {
            // Splits on the first ': ' only, so values may contain it; a header without it throws
            // when the value is read.
            String[] pair = header.split(": ", 2);
            conn.setRequestProperty(pair[0], pair[1]);
        }
        return conn;
    }

    /** The reply's body, error replies included. */
    public static byte[] body(HttpURLConnection conn) throws IOException {
        // getInputStream throws for 4xx and 5xx replies, so those read the error stream, which may
        // be null and then gives an empty array.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        return in == null ? new byte[0] : in.readAllBytes();
    }
}

/*
 * Parses an RTSP request's text once, in the constructor, and exposes the method, URI and headers
 * read-only. The body is attached separately through setBodyStream and decoded on demand by
 * getBody.
 */
package com.qualanor.airbuddy.audio;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * An RTSP request as RtspSession receives it: the request line and the headers parsed from the
 * text of the first block read from the socket, and the body read after them.
 */
public class RtspRequest {

    private String method = null;
    private String uri = null;

    // Header names are kept in lower case, so lookups ignore case
    private final Map<String, String> headers = new HashMap<String, String>();

    private ByteArrayOutputStream bodyStream = null;

    /**
     * @param requestText the first block of the request; body bytes and trailing NULs may follow
     *                    the headers
     */
    public RtspRequest(String requestText) {

        // The request line and the headers end at the first blank line
        int headerEnd = requestText.indexOf("\r\n\r\n");
        // Without a blank line the whole text is split, so any body bytes would be read as header
        // lines; split also drops trailing empty strings.
        String[] lines = (headerEnd >= 0 ? requestText.substring(0, headerEnd) : requestText).split("\r\n");

        // "METHOD uri RTSP/1.0"; any other first line leaves the method null
        String[] requestLine = lines[0].trim().split(" ");
        // Example: OPTIONS * RTSP/1.0 splits into three parts and the third starts with RTSP/,
        // giving method OPTIONS and uri *. An empty text, or a double space inside the line, gives
        // a different count and leaves both null.
        if (requestLine.length == 3 && requestLine[2].startsWith("RTSP/")) {
            method = requestLine[0];
            uri = requestLine[1];
        }

        for (int i = 1; i < lines.length; i++) {
            // Splitting at the first colon keeps values that contain colons whole; lines with no
            // colon or a leading colon are skipped.
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                // A repeated header keeps only its last value. Example: CSeq: 3 is stored as cseq
                // mapped to 3.
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
        }
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public String getHeader(String name) {
        // A null name throws NullPointerException.
        return headers.get(name.toLowerCase());
    }

    public void setBodyStream(ByteArrayOutputStream bodyStream) {
        this.bodyStream = bodyStream;
    }

    public ByteArrayOutputStream getBodyStream() {
        return bodyStream;
    }

    /**
     * The body as UTF-8 text, or null when the request has none.
     */
    public String getBody() {
        if (bodyStream == null) {
            return null;
        }
        try {
            // Decodes the whole buffer again on every call.
            return bodyStream.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}

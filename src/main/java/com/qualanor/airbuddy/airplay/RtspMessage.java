/*
 * Mutable holder for the request line, status, body and control fields of one RTSP message.
 */
package com.qualanor.airbuddy.airplay;

public class RtspMessage {
    public int lineCount;
    public String method = null;
    public String uri;
    public String body = null;
    public String contentType = null;
    public int contentLength = 0;
    public int statusCode = 0;
    public String volumeControl = null;
    public String queueControl = null;
    
    public void setBody(final String content) {
        this.body = content;
        if (body != null) {
            // The length counts chars, not bytes, and a null body leaves the previous length in
            // place.
            this.contentLength = body.length();
        }
    }
}

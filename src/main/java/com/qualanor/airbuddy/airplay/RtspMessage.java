package com.qualanor.airbuddy.airplay;

public class RtspMessage {
    public int sequence;
    public String method = null;
    public String uri;
    public String body = null;
    public String contentType = null;
    public int contentLength = 0;
    public int status = 0;
    
    /**
     * contentLength counts characters, not bytes, and is left unchanged when content is null.
     */
    public void setBody(final String content) {
        this.body = content;
        if (body != null) {
            this.contentLength = body.length();
        }
    }
}

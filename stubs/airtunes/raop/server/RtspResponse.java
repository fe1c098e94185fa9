/*
 * Stand-in for RtspResponse of the RAOP server library (airtunes.raop.server), which is not
 * served: a status line, headers and an optional body, as RtspSession builds and sends them.
 */
package airtunes.raop.server;

public class RtspResponse {

    private final StringBuilder headerText = new StringBuilder();

    // The body sent after the headers; empty when there is none
    public byte[] data = new byte[0];

    public RtspResponse(String statusLine) {
        headerText.append(statusLine).append("\r\n");
    }

    /**
     * A null value (such as the CSeq of a request without one) leaves the header out.
     */
    public void addHeader(String name, String value) {
        if (value != null) {
            headerText.append(name).append(": ").append(value).append("\r\n");
        }
    }

    public void setData(byte[] data) {
        this.data = data;
        addHeader("Content-Length", Integer.toString(data.length));
    }

    /**
     * Ends the headers with the blank line; called once the last header is added.
     */
    @Override
    public void finalize() {
        headerText.append("\r\n");
    }

    public String getHeaderText() {
        return headerText.toString();
    }
}

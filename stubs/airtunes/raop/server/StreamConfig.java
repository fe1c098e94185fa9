/*
 * Stand-in for StreamConfig of the RAOP server library (airtunes.raop.server), which is not
 * served: the stream's parameters as the ANNOUNCE and SETUP requests give them to AudioPlayer.
 */
package airtunes.raop.server;

public class StreamConfig {

    // AES-128 key and IV of the stream; both null when the stream is not encrypted
    final byte[] aesIv;
    final byte[] aesKey;

    // The fmtp values of the SDP: [1] frames per packet, [3] sample size, [4..6] Rice history
    // multiplier, initial history and limit, [7] channels, [11] sample rate
    final int[] fmtp;

    // The sender's control port, where resend requests go
    final int controlPort;

    /**
     * The timing port is taken but not kept: the player keeps no clock with the sender.
     */
    public StreamConfig(byte[] aesIv, byte[] aesKey, int[] fmtp, int controlPort, int timingPort) {
        this.aesIv = aesIv;
        this.aesKey = aesKey;
        this.fmtp = fmtp;
        this.controlPort = controlPort;
    }
}

/*
 * Stand-in for AudioPlayer of the RAOP server library (airtunes.raop.server), which is not
 * served; a working replacement. It takes the stream's RTP packets on a UDP port of its own, asks
 * the sender again for the ones that went missing, decrypts them (AES-128-CBC, whole blocks
 * only), decodes them (ALAC), keeps them in sequence order and plays them on an AudioTrack as
 * 16-bit stereo PCM at 44.1 kHz with the volume applied. It holds the audio focus while it plays.
 */
package airtunes.raop.server;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener {

    static final String TAG = "AudioPlayer";

    // RTP payload types (the second byte without the marker bit); a retransmitted packet comes
    // with four bytes of its own before the RTP header. Other types (sync, timing) carry no audio.
    static final int TYPE_AUDIO = 0x60;
    static final int TYPE_RETRANSMIT = 0x56;
    static final int RTP_HEADER = 12;

    // Packets kept in sequence order, and how many are buffered before playback starts
    static final int BUFFER_PACKETS = 512;
    static final int START_PACKETS = 282;

    private final AudioManager audioManager;
    private final AudioTrack audioTrack;
    private final AlacDecoder decoder;
    private final int controlPort;
    private DatagramSocket socket;
    private Cipher cipher;
    private SecretKeySpec aesKey;
    private IvParameterSpec aesIv;

    // Decoded packets by sequence number; readSeq is the next one to play (-1 until a packet
    // arrives), lastSeq the newest received
    private final short[][] buffer = new short[BUFFER_PACKETS][];
    private int readSeq = -1;
    private int lastSeq;
    private boolean filling = true;
    private InetAddress sender;
    private Thread playerThread;

    private volatile boolean stopped = false;
    private volatile boolean focusLost = false;

    // 65536 is unity gain
    private volatile int volume = 65536;

    public AudioPlayer(Context context, StreamConfig config) {

        decoder = new AlacDecoder(config.fmtp);
        controlPort = config.controlPort;

        if (config.aesKey != null && config.aesIv != null) {
            try {
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
                aesKey = new SecretKeySpec(config.aesKey, "AES");
                aesIv = new IvParameterSpec(config.aesIv);
            } catch (GeneralSecurityException e) {
                Log.w(TAG, "No AES decryption: " + e);
            }
        }

        // Two seconds of 16-bit stereo at 44.1 kHz
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, 352800, AudioTrack.MODE_STREAM);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioTrack.play();
        } else {
            focusLost = true;
        }

        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            // With no port, SETUP answers server_port=0
            Log.w(TAG, "No UDP port: " + e);
            return;
        }
        startThread("RaopReceiver", new Runnable() {
            public void run() {
                receive();
            }
        });
        playerThread = startThread("RaopPlayer", new Runnable() {
            public void run() {
                play();
            }
        });
    }

    private Thread startThread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public int getServerPort() {
        return socket == null ? 0 : socket.getLocalPort();
    }

    public void setVolume(double volume) {
        this.volume = (int) volume;
    }

    public boolean isAudioFocusLost() {
        return focusLost;
    }

    /**
     * Losing the focus to another player stops the playback; the session then ends. A change
     * after shutdown finds the track released and is ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS && !stopped) {
            focusLost = true;
            audioTrack.pause();
        }
    }

    /**
     * Drops what is buffered; playback starts again once the stream has refilled the buffer.
     */
    public synchronized void flush() {
        Arrays.fill(buffer, null);
        readSeq = -1;
        filling = true;
        if (!stopped) {
            audioTrack.pause();
            audioTrack.flush();
            if (!focusLost) {
                audioTrack.play();
            }
        }
    }

    public void shutdown() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            notifyAll();
        }
        if (socket != null) {
            socket.close();
            // the track is released once the player has made its last write
            try {
                playerThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        audioTrack.release();
        audioManager.abandonAudioFocus(this);
    }

    void receive() {

        byte[] data = new byte[4096];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        short[] pcm = new short[2 * decoder.frameLength];

        while (!stopped) {
            try {
                packet.setLength(data.length);
                socket.receive(packet);
            } catch (IOException e) {
                // the socket was closed by shutdown
                break;
            }
            int type = data[1] & 0x7F;
            int at = type == TYPE_AUDIO ? 0 : type == TYPE_RETRANSMIT ? 4 : -1;
            int length = packet.getLength() - at - RTP_HEADER;
            if (at < 0 || length <= 0) {
                continue;
            }
            int seq = ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
            decrypt(data, at + RTP_HEADER, length);
            int count = decoder.decode(data, at + RTP_HEADER, length, pcm);
            if (count > 0) {
                store(seq, Arrays.copyOf(pcm, 2 * count), packet.getAddress());
            }
        }
    }

    /**
     * Decrypts the whole 16-byte blocks of a payload in place; the bytes after them are sent in
     * the clear. Each packet starts a new chain from the stream's IV.
     */
    void decrypt(byte[] data, int offset, int length) {
        if (cipher == null) {
            return;
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, aesKey, aesIv);
            cipher.doFinal(data, offset, length & ~15, data, offset);
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "AES: " + e);
        }
    }

    private synchronized void store(int seq, short[] pcm, InetAddress from) {

        sender = from;
        if (readSeq < 0) {
            readSeq = seq;
            lastSeq = seq;
        }
        // Too late to play, or beyond the buffer
        int ahead = (short) (seq - readSeq);
        if (ahead < 0 || ahead >= BUFFER_PACKETS) {
            return;
        }
        int newer = (short) (seq - lastSeq);
        if (newer > 1) {
            requestResend((lastSeq + 1) & 0xFFFF, newer - 1);
        }
        if (newer > 0) {
            lastSeq = seq;
        }
        buffer[seq % BUFFER_PACKETS] = pcm;
        notifyAll();
    }

    // Asks the sender's control port for count packets from first on
    private void requestResend(int first, int count) {
        byte[] request = {(byte) 0x80, (byte) 0xD5, 0, 1,
                (byte) (first >> 8), (byte) first, (byte) (count >> 8), (byte) count};
        try {
            socket.send(new DatagramPacket(request, request.length, sender, controlPort));
        } catch (IOException e) {
            Log.w(TAG, "Resend request: " + e);
        }
    }

    void play() {

        byte[] bytes = new byte[4 * decoder.frameLength];
        short[] silence = new short[2 * decoder.frameLength];

        while (true) {
            short[] pcm;
            synchronized (this) {
                // At the start, and after a flush, wait until the buffer is filled; later, until
                // the next packet or a newer one is there (a missing one plays as silence)
                try {
                    while (!stopped && (readSeq < 0
                            || (short) (lastSeq - readSeq) < (filling ? START_PACKETS - 1 : 0))) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (stopped) {
                    return;
                }
                filling = false;
                int slot = readSeq % BUFFER_PACKETS;
                pcm = buffer[slot] != null ? buffer[slot] : silence;
                buffer[slot] = null;
                readSeq = (readSeq + 1) & 0xFFFF;
            }

            int gain = volume;
            for (int i = 0; i < pcm.length; i++) {
                int sample = (pcm[i] * gain) >> 16;
                bytes[2 * i] = (byte) sample;
                bytes[2 * i + 1] = (byte) (sample >> 8);
            }
            if (!focusLost) {
                audioTrack.write(bytes, 0, 2 * pcm.length);
            }
        }
    }
}

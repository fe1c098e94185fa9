/*
 * Daemon thread that loops reading decoded PCM from AudioDecode and writing it to a streaming
 * AudioTrack until a stop is requested. It then abandons focus and releases the track on its own
 * thread. The constructor creates the track and requests focus at once, so playback starts only if
 * focus is granted.
 */
package com.qualanor.airbuddy.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class PcmPlayerThread extends Thread {

    final String threadName = "PCMPlayer2";
    Context context;
    int frameCount;
    AudioTrack audioTrack = null;
    private volatile long bufferSize = 0x00010000;
    boolean stopRequested = false;
    boolean hasFocus = false;

    AudioDecode decoder = null;
    AudioManager audioManager;
    AudioFocusListener focusListener;
    boolean lostFocus = false;

    public PcmPlayerThread(Context context, int packetFrameCount, AudioDecode decoder) {

        this.context = context;
        this.frameCount = packetFrameCount;
        this.decoder = decoder;

        setDaemon(true);

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // 44100 Hz, stereo, 16-bit; the 352800-byte buffer is 44100 × 2 channels × 2 bytes × 2,
        // which is two seconds of audio.
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                44100,					//sample rate
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                352800,
                AudioTrack.MODE_STREAM);

        initAudioFocus();

    }

    public int getFrameBufferSize() {

        // Four bytes per stereo 16-bit frame plus three extra frames; for example, 352 frames give
        // (352 + 3) × 4 = 1420 bytes.
        return (getFrameCount() + 3) * 4;

    }

    public int getFrameCount() {

    	return frameCount;
    }

    @Override
    public void run() {

        boolean stopRequest = stopRequested;

        while (!stopRequest) {

            byte[] buffPlay = new byte[getFrameBufferSize()];

            // getAudioData returns # of bytes in the buffPlay array
            int audioBytes = decoder.getAudioData(buffPlay);

            // Rechecks stopRequested so nothing is written after a stop, for example after a focus
            // loss has stopped the track.
            if (audioTrack != null && !stopRequested && audioBytes > 0)
                audioTrack.write(buffPlay, 0, audioBytes);

            // This synchronized read pairs with the synchronized requestPlayStop.
            synchronized (this) {
                stopRequest = stopRequested;
            }

        }

        release();

    }

    public void release() {

        stopRequested = true;

        abandonFocus();

        if (audioTrack != null)
            audioTrack.stop();

        if (audioTrack != null)
            audioTrack.release();

    }


    public synchronized void requestPlayStop() {

        stopRequested = true;

    }


    // handle audio focus changes here

    void initAudioFocus() {

        focusListener = new AudioFocusListener(this);
        requestFocusAndPlay();
    }

    // REQUEST audio focus listen for interrupts
    void requestFocusAndPlay() {

        // Skips the request when focus is already held.
        if (hasFocus)
            return;

        int ret = audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // When focus is denied, play is not called here and the track stays unstarted.
        if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            if (audioTrack != null) {
                audioTrack.play();
                audioTrack.setStereoVolume(1.0f, 1.0f);
            }
        }

    }

    void abandonFocus() {

        audioManager.abandonAudioFocus(focusListener);
    }
    
}

/*
 * Java side of the native "audiodecode" library. startDecoding applies frame settings from
 * preferences, starts the native decoder, then starts a PcmPlayerThread that pulls PCM through
 * getAudioData. stopDecoding stops the player, aborts and stops native decoding, then reports the
 * native counters and elapsed time to analytics. stopDecoding needs a prior startDecoding, because
 * playerThread is null until then.
 */
package com.qualanor.airbuddy.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.qualanor.airbuddy.analytics.AnalyticsTracker;

import java.util.Date;

public class AudioDecode {

    private long startTime, endTime;
    PcmPlayerThread playerThread = null;
	boolean nativeLoaded = false;
	Context context = null;
	int frameCount = 0;
    int bufferFrames = 0;
    int waitFrames = 0;
	
	public AudioDecode(Context context, int maxPacketSize) {

		this.context = context;
		// The packet size is passed to PcmPlayerThread as its frame count, which sizes each read
		// buffer.
		frameCount = maxPacketSize;
		loadLibrary(context);
	}

    public int startDecoding(byte[] aesKey, byte[] aesIv, String fmtp, int maxPackets, int volume, int outputDelay) {
        int ret;

        bufferFrames = getBufferFramesSetting();
        waitFrames = getWaitFramesSetting();

        // Only positive values reach the native side; 0 keeps the native default.
        if (bufferFrames > 0) {
            setBufferFrames(bufferFrames);
        }

        if (waitFrames > 0) {
            setWaitFramesDecode(waitFrames);
        }

        // The native result is returned unchanged, and the player thread starts whatever its
        // value.
        ret = startDecode(aesKey, aesIv, fmtp, maxPackets, volume, outputDelay);

        playerThread = new PcmPlayerThread(context, frameCount, this);
        playerThread.start();

        startTime = (new Date()).getTime();

        return ret;
    }

    public void stopDecoding() {


        // The player is flagged first so it leaves its loop, then native decoding is aborted and
        // stopped.
        playerThread.requestPlayStop();

        abortDecode();
        stopDecode();

        // Counters are read only after stopDecode so they cover the whole session.
        reportStats();
    }

	void loadLibrary(Context context) {

        try {
            // A throw here leaves nativeLoaded false.
            System.loadLibrary("audiodecode");

            try {
                // Probes that the native methods actually link; nativeLoaded becomes true only if
                // both the load and this call succeed.
                getBufferFrames();
                nativeLoaded = true;
            } catch (UnsatisfiedLinkError ex) {
                ex.getMessage();
            }
        } catch (UnsatisfiedLinkError ex) {
            ex.getMessage();
            nativeLoaded = false;

        } catch (SecurityException ex) {
            ex.getMessage();
            nativeLoaded = false;
        }

	}

	public boolean isLoaded() {
		return nativeLoaded;
	}

    public void resume() {
    }

    public void pause() {
    }

    public void stopPlayback() {
    }

    public native int getBufferFrames();
    public native void setBufferFrames(int size);
    public native void setWaitFramesDecode(int size);
	public native void setVolume(double volume);

	public native int startDecode(byte[] aesKey, byte[] aesIv, String fmtp, int maxPackets, int volume, int outputDelay);
	public native int getAudioData(byte[] buffer);
    public native void flush();
    public native void abortDecode();
	public native void stopDecode();

    public native long getstatCountMissedFrames();
    public native long getstatCountLateFrames();
    public native long getstatCountOverrun();
    public native  long getstatCountUnderrun();
    public native long getstatCountTotalFrames();
    public native long getstatCountTotalData();

    public long missedFrames = 0;
    public long lateFrames = 0;
    public long underrunCount = 0;
    public long overrunCount = 0;
    public long totalFrames = 0;
    public long totalData = 0;

    void reportStats() {

        endTime = (new Date()).getTime();

        long ms = endTime - startTime;

        missedFrames = getstatCountMissedFrames();
        lateFrames = getstatCountLateFrames();
        underrunCount = getstatCountUnderrun();
        overrunCount = getstatCountOverrun();
        totalFrames = getstatCountTotalFrames();
        totalData = getstatCountTotalData();

        // The player label includes Build.CPU_ABI so stats can be grouped by CPU type.
        AnalyticsTracker.trackMusicPlaybackStats(ms, totalFrames, missedFrames, lateFrames, overrunCount, underrunCount, "native-player (" + Build.CPU_ABI + ")");
    }

    // frames to buffer, from the audio_buffer_frames preference

    int getBufferFramesSetting() {

        // The preference is trimmed; an empty or negative value keeps 1024, so " 2048 " gives 2048
        // and "-5" gives 1024. Non-numeric text throws NumberFormatException out of startDecoding.
        int ret = 1024;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String str = preferences.getString("audio_buffer_frames", Integer.toString(1024)).trim();

        if (!str.isEmpty()) {

            int val = Integer.parseInt(str);

            if (val >= 0)
                ret = val;

        }

        return ret;
    }

    // frames to wait for before decoding starts, from the audio_decode_start_frames preference

    int getWaitFramesSetting() {

        // Same rules as getBufferFramesSetting with a default of 282: "300" gives 300 and "" gives
        // 282.
        int ret = 282;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String str = preferences.getString("audio_decode_start_frames", Integer.toString(282)).trim();

        if (!str.isEmpty()) {

            int val = Integer.parseInt(str);

            if (val >= 0)
                ret = val;

        }

        return ret;
    }
}

/*
 * Drives video playback in a custom video view and reports its status through local broadcasts
 * tagged with the session id. The public commands record the request in fields and post a runnable
 * to a Handler, so the real work runs later on the handler's thread in posting order. loadVideo
 * wires the view's media controller and listeners. Duration and position are cached in seconds,
 * and getDuration performs the deferred start seek once a positive duration is first read.
 * scheduleStatusPoll posts a status runnable one second later unless a stop was requested.
 */
package com.qualanor.airbuddy;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.view.MyVideoView;

public class MediaPlaybackController {
    final String TAG = "AirBuddyMediaPlayer"; // Tag
    MyVideoView videoView;
    Context context;
    double duration = 0.0; // Cached duration in seconds
    double position = 0.0; // Last known position in seconds
    double rate = 0.0;
    double seekPosition = 0.0;
    double startPosition = 0.0; // Fraction of the duration to seek to once the duration is known
    double speed = 1.0;
    ProgressBar progressBar; // Loading progress bar
    LocalBroadcastManager broadcastManager; // Broadcast manager
    MediaPlayer mediaPlayer = null;
    String sessionId = null;
    boolean stopRequested = false;
    boolean pending = false;
    boolean prepared = false;
    public boolean completed = false;

    /**
     * Starts at 4; loadVideo sets it to 0 and markStopped sets it to 3.
     */
    int state = 4;

    /**
     * Created with no Looper argument, so it is bound to the thread that builds this controller,
     * which must have a Looper.
     */
    private final Handler handler = new Handler();

    boolean ready = false;
    ImageView placeholderView = null;

    public MediaPlaybackController(Context context, MyVideoView videoView, ProgressBar progressBar, LocalBroadcastManager broadcastManager, ImageView placeholderView) {
        this.context = context;
        this.videoView = videoView;
        this.progressBar = progressBar;
        this.broadcastManager = broadcastManager;
        this.placeholderView = placeholderView;
    }
    
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The flag is set before posting, so a status poll scheduled after this call stops
     * rescheduling even before the stop runnable runs.
     */
    public void stopPlayback() {
        this.stopRequested = true;

        handler.post(new StopPlaybackRunnable(this));
    }

    public void resumePlayback() {
        this.stopRequested = false;
        this.speed = 1.0;

        handler.post(new StartPlaybackRunnable(this));
    }

    public void pausePlayback() {
        this.speed = 0.0;

        handler.post(new PausePlaybackRunnable(this));
    }

    /**
     * The position is in seconds, as getDuration passes the duration times the start fraction.
     */
    public void seekTo(float position) {
        this.seekPosition = position;

        handler.post(new SeekRunnable(this, position));
    }

    public void play(String url, float position, double speed) {
        this.startPosition = position;
        this.speed = speed;

        this.handler.post(new LoadVideoRunnable(this, url));
    }

    /**
     * Only sets flags; unlike the other commands it posts nothing to the handler.
     */
    public void markStopped() {
        this.stopRequested = true;
        this.state = 3;
    }

    /**
     * Runs from the handler. It resets state, hides the placeholder and shows the spinner before
     * loading.
     */
    final void loadVideo(String url) {
        // Reset before loading so the previous video's completion and state do not carry over.
        state = 0;
        completed = false;

        if (placeholderView != null) {
            placeholderView.setVisibility(View.INVISIBLE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        Uri uri;

        // If parsing fails, an error with zeroed values goes to analytics and the method returns
        // with the spinner still visible and the view unchanged.
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            AnalyticsTracker.trackMediaPlayerError(null, 0.0, 0, 0, 0);
            return;
        }

        MediaController media_controller = new MediaController(this.context);
    
        this.videoView.setMediaController(media_controller);
        media_controller.setAnchorView(this.videoView);
        
        this.videoView.setVideoURI(uri);
        this.videoView.requestFocus();
        this.videoView.setPlayPauseListener(new PlayPauseListener(this));

        this.videoView.setOnPreparedListener(new PreparedListener(this));
    }

    /**
     * The view reports milliseconds, so dividing by 1000 gives seconds. A negative value is
     * clamped to 0.0, which getDuration treats as unknown.
     */
    double readDuration() {
        double duration = this.videoView.getDuration() / 1000.0;
        
        if (duration < 0) {
            return 0.0;
        }
        
        return duration;
    }

    public double getDuration() {
        // Zero means not yet known, so the view is read again on each call until it reports a
        // positive length.
        if (this.duration == 0.0) { // If we believe the duration to be 0...
            this.duration = this.readDuration();

            // Example: a start fraction of 0.25 and a duration of 200 s seek to 50 s. This runs
            // once, because after a positive duration is cached the branch is skipped.
            if (this.startPosition > 0.0 && this.duration > 0.0) {
                this.seekTo((float) (this.duration * this.startPosition));
            }
        }

        return this.duration;
    }

    /**
     * The position is refreshed only while playing. When paused, or if the view throws, the last
     * cached value is returned, which starts at 0.0.
     */
    double readPosition() {
        boolean isPlaying = this.videoView.isPlaying();

        if (isPlaying) {
            try {
                this.position = this.videoView.getCurrentPosition() / 1000.0;
            } catch (Exception e) {
                // Keep the last known position
            }
        }

        return this.position;
    }

    public double getRate() {
        return this.rate;
    }

    /**
     * The session id extra is null until setSessionId has been called.
     */
    void broadcast(String msg) {
        Intent broadcast = new Intent(msg);
        broadcast.putExtra("x_apple_session_id", sessionId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * When a stop was requested, polling ends here and both flags are cleared, so the next
     * scheduled poll is not suppressed.
     */
    final void scheduleStatusPoll() {
        if (!this.stopRequested) {
            this.handler.postDelayed(new StatusPollRunnable(this), 1000L);
        } else {
            this.pending = false;
            this.stopRequested = false;
        }
    }

    void sendStatus() {
        // Reading the duration here can also trigger the deferred start seek.
        double duration = this.getDuration();
        double position = this.readPosition();
        double rate = this.getRate();

        Intent intent = new Intent("STATUS_UPDATE_PLAYBACK_INFO");
        intent.putExtra("duration", duration);
        intent.putExtra("current_position", position);
        intent.putExtra("rate", rate);
        intent.putExtra("x_apple_session_id", sessionId);
        broadcastManager.sendBroadcast(intent);
    }
}

/*
 * Wraps a video view for remote control. Public commands store their arguments and post small
 * runnables to one handler, so the view is touched on that handler's thread in post order.
 * openVideo sets the URI and attaches the play/pause and prepared listeners, which then start
 * playback and update the shared fields. While stopRequested is false, scheduleStatusUpdate queues
 * a status task one second ahead, and sendPlaybackInfo broadcasts duration, position and rate
 * tagged with sessionId. Values are kept in seconds as doubles, while the view works in
 * milliseconds.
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
import android.widget.ProgressBar;

import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.view.MyVideoView;

public class VideoPlayerHelper {
    final String name = "VideoPlayerHelper";

    MyVideoView videoView;
	VideoPlayerActivity activity;
    ProgressBar progressBar;
    LocalBroadcastManager broadcaster;
    /**
     * Set by the prepared listener on the first prepare and cleared to null by the stop task.
     */
    MediaPlayer mediaPlayer = null;
    Context context;

    // Durations and positions are in seconds ...
    double duration = 0;
    /**
     * Refreshed only while the view is playing; otherwise the previous value, or the seek target,
     * is returned.
     */
    double currentPosition = 0;
    /**
     * 1.0 while playing and 0.0 while paused, as set by the play/pause callback.
     */
    double playbackRate = 0;
    double seekPosition = 0 ;
    /**
     * Fraction of the duration to start at; for example, 0.25 of a 200 s video means a start at 50
     * s.
     */
    double startFraction = 0;
    double playbackSpeed = 1.0;

    /**
     * new Handler() binds to the looper of the thread that builds the helper, so every posted task
     * runs there.
     */
    private final Handler handler = new Handler();
    
    // Sent along with every status broadcast.
    String sessionId = null;

    // Special stuff to handle player state, working with internals of VideoView is no fun!
    // Some timings can mess up stuff badly.
    // In case you want to terminate in between for whatever reason ...
    boolean stopRequested = false;
    // 0 - pending, 1 - playing, 2 - paused, 3 - stopped/finished, 4 - unknown
    int playerState = 4;
    boolean canSeek = false;
    boolean started = false;
    /**
     * False from openVideo until the prepared listener runs.
     */
    public boolean prepared = false;
    ImageView thumbnail = null;
    /**
     * True from a posted seek until its seek-complete callback.
     */
    boolean seeking = false;

    public VideoPlayerHelper(VideoPlayerActivity activity, Context context, MyVideoView videoView, ProgressBar progressBar, LocalBroadcastManager broadcaster, ImageView thumbnail) {
    	this.activity = activity;
    	this.context = context;
    	this.videoView = videoView;
		this.progressBar = progressBar;
		this.broadcaster = broadcaster;
		this.thumbnail = thumbnail;
	}

    // The session ID is set so as to be able to send it along with all post update calls to receivers.
    public void setSessionId(String sessionId) {
    	this.sessionId = sessionId;
    }

    /**
     * The flag is set before the task is posted, so the status loop ends at its next scheduling
     * even if the stop task runs later.
     */
    public void stop() {
    	// Set this flag so that a further update is not scheduled.
    	stopRequested = true;
		VideoStopRunnable task = new VideoStopRunnable(this);
		handler.post(task);
    }

    /**
     * The posted resume only takes effect if the state is 2 (paused) when the task runs.
     */
    public void play() {
    	stopRequested = false;
    	playbackSpeed = 1.0; // Normal playback.
		VideoResumeRunnable task = new VideoResumeRunnable(this);
		handler.post(task);
    }

    /**
     * Speed 0.0 also covers a view that is not playing yet, because the next play event will pause
     * it.
     */
    public void pause() {
    	playbackSpeed = 0.0;

    	VideoPauseRunnable task = new VideoPauseRunnable(this);
		handler.post(task);
    }

    /**
     * seekPosition is stored immediately, so the seek task can show the target as the current
     * position before the seek completes.
     */
    public void seekTo(float position) {
    	seekPosition = position;
		VideoSeekRunnable task = new VideoSeekRunnable(this, position);
		handler.post(task);
    }

    /**
     * startTime is a fraction of the duration, not seconds; it is multiplied by the duration once
     * that is known.
     */
    public void loadVideo(String url, float startTime, double playbackSpeed) {
    	this.startFraction = startTime;
    	this.playbackSpeed = playbackSpeed;
    	VideoLoadRunnable task = new VideoLoadRunnable(this, url);
		handler.post(task);
    }
    
    public void markCompleted() {
    	this.stopRequested = true;
    	this.playerState = 3;
    }

    /**
     * Resets the state to 0 and prepared to false before parsing; on a parse failure it reports an
     * analytics error and returns, leaving state 0 and the progress bar visible.
     */
    final void openVideo(String url) {
    	Uri uri;
		playerState = 0;
		prepared = false;

    	if( thumbnail != null ) {
    		thumbnail.setVisibility(View.INVISIBLE);
    	}

    	if( progressBar != null ) {
    		progressBar.setVisibility(View.VISIBLE);
    	}

    	try {
    		uri = Uri.parse( url );
    	}
    	catch( Exception ex ) {
    		AnalyticsTracker.trackMediaPlayerError(null, 0.0, 0, 0, 0);
			return;
    	}
    	
		videoView.setVideoURI(uri);
        videoView.requestFocus();

        videoView.setPlayPauseListener(new VideoPlayPauseCallback(this));
        videoView.setOnPreparedListener(new VideoPreparedListener(this));
	}
	
    /**
     * The view reports milliseconds and negatives become 0; for example, 93500 ms gives 93.5 s.
     */
    double readDuration() {
    	double duration = videoView.getDuration() / 1000.0;
		if( duration < 0.0 ) {
			// Not to be trusted ...
			duration = 0.0;
		}
		return duration;
    }

    /**
     * Zero means unknown, so the view is queried on each call until a positive value appears; that
     * first positive read also posts the start seek, for example 0.5 of 120 s seeks to 60 s.
     */
    public double getDuration() {
    	if( duration == 0 ) {
    		// Until we know the duration,
    		// Read it.
    		duration = readDuration();

			// If a start time was specified, seek to it ...
			if( startFraction > 0 && duration > 0.0 ) {
				seekTo((float)(duration * startFraction));
			}
    	}

    	return duration;
    }

    double readCurrentPosition() {
    	// Any exception from the view is ignored, so the cached value is returned.
    	if( videoView.isPlaying() ) {
    		try {
				currentPosition = videoView.getCurrentPosition() / 1000.0;
    		}
			catch(Exception ex) {
			}
    	}
    	return currentPosition;
    }

    public double getPlaybackRate() {
    	return playbackRate;
    }
    
    /**
     * Sends a local broadcast whose action is the command string, carrying sessionId, which may be
     * null.
     */
    void broadcast(String command) {
    	Intent intent = new Intent(command);
		// Just pass back the session ID.
		intent.putExtra("x_apple_session_id", sessionId);
		broadcaster.sendBroadcast(intent);
    }
    
    /**
     * When stopRequested is set, it clears started and stopRequested instead of posting, so the
     * next play event can restart the loop.
     */
    final void scheduleStatusUpdate() {
        // Queue up a periodic callback in the future.
    	if( !stopRequested ) {
			Runnable task = new PlaybackStatusUpdateRunnable(this);
			handler.postDelayed(task, 1000);
    	}
    	else {
    		// Cleanup
    		started = false;
    		stopRequested = false;
    	}
    }

    void sendPlaybackInfo() {
    	// The first time the duration becomes known, this call can itself post the start seek.
    	double duration = this.getDuration();
        double progress = this.readCurrentPosition();
        double rate = this.getPlaybackRate();

        Intent intent = new Intent("STATUS_UPDATE_PLAYBACK_INFO");
        intent.putExtra("duration", duration);
        intent.putExtra("current_position", progress);
        intent.putExtra("rate", rate);
        intent.putExtra("x_apple_session_id", sessionId);
        broadcaster.sendBroadcast(intent);
    }
}

/*
 * Keeps the helper in step with the video view's play and pause events. Each event sets
 * playerState and playbackRate, broadcasts the matching status, and hides the thumbnail on play or
 * shows it on pause. The first play also starts the periodic status updates.
 */
package com.qualanor.airbuddy;

import android.view.View;

import com.qualanor.airbuddy.view.PlayPauseListener;

class VideoPlayPauseCallback implements PlayPauseListener {
	final VideoPlayerHelper helper;

	VideoPlayPauseCallback(VideoPlayerHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onPlay() {
		helper.playbackRate = 1.0;

		helper.playerState = 1; // Playing ...

		// If not started, schedule periodic updates.
		if( !helper.started ) {
    		// Reset.
    		helper.stopRequested = false;
    		helper.started = true;
    		// Now, schedule.
    		helper.scheduleStatusUpdate();
    	}

		// Start playing or resuming ...
		helper.broadcast("STATUS_UPDATE_MP_STATE_PLAYING");

		if( helper.thumbnail != null ) {
    		helper.thumbnail.setVisibility(View.INVISIBLE);
    	}

		// A speed other than 1.0, for example 0.0 from loadVideo or pause(), turns this play event
		// into an immediate pause; speed is reset, so this happens only once.
		if( helper.playbackSpeed != 1.0 ) {
			// If requested playback speed is not normal,
			// reset it to 1.0 and pause the playback.
			helper.playbackSpeed = 1.0;
			helper.videoView.pause();
		}
	}

	@Override
	public void onPause() {
		helper.playerState = 2; // Paused ...

		// Playback is paused.
		helper.playbackRate = 0.0;
		helper.broadcast("STATUS_UPDATE_MP_STATE_PAUSED");

		if( helper.thumbnail != null ) {
    		helper.thumbnail.setVisibility(View.VISIBLE);
    	}
	}
}

/*
 * The state codes are shared with the controller's runnables: 1 after play, 2 after pause. The
 * rate follows them at 1.0 or 0.0.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Tracks the play and pause hooks of the video view for the media playback controller: keeps its
 * state and rate, starts the status poll and reports each change to the server.
 */
class PlayPauseListener implements com.qualanor.airbuddy.view.PlayPauseListener {
	final MediaPlaybackController helper;

	PlayPauseListener(MediaPlaybackController helper) {
		this.helper = helper;
	}

	@Override
	public void onPlay() {
		helper.rate = 1.0;
		helper.state = 1;

		// The first play starts the periodic status poll.
		if( !helper.pending ) {
			// stopRequested is cleared and pending set before scheduling, so later plays see
			// pending and start no second poll chain.
			helper.stopRequested = false;
			helper.pending = true;
			helper.scheduleStatusPoll();
		}

		helper.broadcast("STATUS_UPDATE_MP_STATE_PLAYING");

		// The placeholder hides while playing and shows again in onPause, so it covers the video
		// only when paused.
		if( helper.placeholderView != null ) {
			helper.placeholderView.setVisibility(View.INVISIBLE);
		}

		// A load asked for a speed other than normal (rate 0 = paused): pause at once.
		if( helper.speed != 1.0 ) {
			// Speed is reset before pausing, so the onPlay that follows a later resume does not
			// pause again.
			helper.speed = 1.0;
			helper.videoView.pause();
		}
	}

	@Override
	public void onPause() {
		helper.state = 2;
		helper.rate = 0.0;
		helper.broadcast("STATUS_UPDATE_MP_STATE_PAUSED");

		if( helper.placeholderView != null ) {
			helper.placeholderView.setVisibility(View.VISIBLE);
		}
	}
}

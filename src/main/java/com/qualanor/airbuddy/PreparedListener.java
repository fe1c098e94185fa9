/*
 * Keeps the first MediaPlayer it sees and hides the buffering bar. It reads duration and position,
 * then seeks before calling start.
 */
package com.qualanor.airbuddy;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Starts the video once it is prepared, at the start position that the load asked for.
 */
class PreparedListener implements MediaPlayer.OnPreparedListener {
	final MediaPlaybackController helper;

	PreparedListener(MediaPlaybackController helper) {
		this.helper = helper;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Only the first player is kept; a later prepare leaves the existing reference in place.
		if( helper.mediaPlayer == null ) {
			helper.mediaPlayer = mp;
		}
		// Once prepared, a later error is no longer retried over http.
		helper.completed = true;

		if( helper.progressBar != null ) {
			helper.progressBar.setVisibility(View.INVISIBLE);
		}

		helper.duration = helper.readDuration();
		helper.position = helper.readPosition();

		// startPosition is a fraction of the duration. For example, a 120 s duration with 0.25
		// gives 30 s, which is sought as 30000 ms.
		double startOffset = helper.duration * helper.startPosition;
		// A zero offset skips the seek, so playback starts from the beginning.
		if( startOffset > 0.0 ) {
			helper.videoView.seekTo((int)(startOffset * 1000));
		}
		helper.videoView.start();
	}
}

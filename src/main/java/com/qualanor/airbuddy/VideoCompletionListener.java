/*
 * On end of playback, marks the activity's player stopped when one exists, then stops the player
 * with flag false and lets the activity finish itself if inactive.
 */
package com.qualanor.airbuddy;

import android.media.MediaPlayer;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
	final VideoPlayerActivity activity;

	VideoCompletionListener(VideoPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if( activity.player != null ) {
			activity.player.markStopped();
		}

		activity.stopPlayerAndNotify(false);
		activity.finishIfInactive();
	}
}

/*
 * Click listener for the stop control that asks the activity's current player to stop, and does
 * nothing when no player exists.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user clicks the stop control during playback. 
 */
class MediaPlayerStopClickListener implements View.OnClickListener {
	final VideoPlayerActivity activity;

	MediaPlayerStopClickListener(VideoPlayerActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (activity.player != null) {
			activity.player.stopPlayback();
		}
	}
}

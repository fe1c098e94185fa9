/*
 * Click listener that forwards the tap to RemoteControlActivity.pausePlayback and keeps no state
 * beyond the activity reference.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the pause button. Pauses playback.
 */
class RemoteControlPauseClickListener implements View.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlPauseClickListener(RemoteControlActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.pausePlayback();
	}
}

package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the pause button. Pauses playback.
 */
class RemoteControlMenuClickListener implements View.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlMenuClickListener(RemoteControlActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.pausePlayback();
	}
}

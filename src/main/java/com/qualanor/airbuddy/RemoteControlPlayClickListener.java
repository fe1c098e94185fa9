/*
 * Play-button click listener that calls RemoteControlActivity.resumePlayback on every tap, without
 * checking playback state here.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the play button. Resumes playback.
 */
class RemoteControlPlayClickListener implements View.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlPlayClickListener(RemoteControlActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.resumePlayback();
	}
}

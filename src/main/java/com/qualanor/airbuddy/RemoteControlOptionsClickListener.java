/*
 * Click listener that forwards the tap to RemoteControlActivity.openSettings and keeps no state
 * beyond the activity reference.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the settings toggle. Opens the settings.
 */
class RemoteControlOptionsClickListener implements View.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlOptionsClickListener(RemoteControlActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.openSettings();
	}
}

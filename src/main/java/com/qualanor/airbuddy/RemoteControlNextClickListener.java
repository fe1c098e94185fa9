package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the settings toggle. Opens the settings.
 */
class RemoteControlNextClickListener implements View.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlNextClickListener(RemoteControlActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.openSettings();
	}
}

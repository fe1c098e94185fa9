package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the volume down button. Lowers the volume.
 */
class RemoteControlStopClickListener implements View.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlStopClickListener(RemoteControlActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.volumeDown();
	}
}

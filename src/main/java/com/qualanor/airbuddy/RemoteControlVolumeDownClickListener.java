/*
 * Click listener that forwards the tap to RemoteControlActivity.volumeDown and keeps no state
 * beyond the activity reference.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the volume down button. Lowers the volume.
 */
class RemoteControlVolumeDownClickListener implements View.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlVolumeDownClickListener(RemoteControlActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.volumeDown();
	}
}

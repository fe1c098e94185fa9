/*
 * Click listener that forwards the tap to RemoteControlActivity.volumeUp and keeps no state beyond
 * the activity reference.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user has pressed the volume up button. Raises the volume.
 */
class RemoteControlVolumeUpClickListener implements View.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlVolumeUpClickListener(RemoteControlActivity activity) {
		this.activity = activity;
	}


	public void onClick(View v) {
		activity.volumeUp();
	}
}

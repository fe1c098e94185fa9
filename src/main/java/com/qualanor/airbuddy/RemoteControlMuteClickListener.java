/*
 * Click listener that forwards the tap to RemoteControlActivity.muteVolume and keeps no state
 * beyond the activity reference.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the mute button. Mutes the volume.
 */
class RemoteControlMuteClickListener implements View.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlMuteClickListener(RemoteControlActivity activity) {
		this.activity = activity;
	}


	public void onClick(View v) {
		activity.muteVolume();
	}
}

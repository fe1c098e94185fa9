package com.qualanor.airbuddy.view;

import android.view.View;

/*
 * Runs the primary action, keep visible the controls.
 * 
 */
class PrimaryClickListener implements View.OnClickListener {
	final PlaybackController owner;

	PrimaryClickListener(PlaybackController owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		owner.primaryAction();
		// 3000 is the visibility used after every playback button.
		owner.show(3000);
	}
}

package com.qualanor.airbuddy.view;

import android.view.View;

/*
 * Runs the secondary action, keep visible the controls.
 * 
 */
class SecondaryClickListener implements View.OnClickListener {
	final PlaybackController owner;

	SecondaryClickListener(PlaybackController owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		owner.secondaryAction();
		// Same 3000 visibility as the primary button.
		owner.show(3000);
	}
}

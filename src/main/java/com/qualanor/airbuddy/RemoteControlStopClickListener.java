/*
 * Stop-button click listener that does not stop anything directly; it opens the stop confirmation
 * dialog using the activity's context.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the stop button. Asks for confirmation before stopping.
 */
class RemoteControlStopClickListener implements View.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlStopClickListener(RemoteControlActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.showStopConfirmDialog(activity.context);

	}
}

/*
 * Click listener for a main-screen button that forwards the tap to
 * SelectActionActivity.openServerStatus, which decides what opens.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the "server status" button on the main screen.
 */
class SelectActionServerStatusClickListener implements View.OnClickListener {
	final SelectActionActivity activity;

	SelectActionServerStatusClickListener(SelectActionActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.openServerStatus();
	}
}

/*
 * Click listener for a main-screen button that forwards the tap to
 * SelectActionActivity.openSettings, which decides what opens.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the "settings" button on the main screen.
 */
class SelectActionSettingsClickListener implements View.OnClickListener {
	final SelectActionActivity activity;

	SelectActionSettingsClickListener(SelectActionActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.openSettings();
	}
}

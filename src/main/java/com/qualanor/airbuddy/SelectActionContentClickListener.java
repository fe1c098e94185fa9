/*
 * Click listener for a main-screen button that forwards the tap to
 * SelectActionActivity.openSelectContent, which decides what opens.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the "select content" button on the main screen.
 */
class SelectActionContentClickListener implements View.OnClickListener {
	final SelectActionActivity activity;

	SelectActionContentClickListener(SelectActionActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.openSelectContent();
	}
}

/*
 * Click listener for a main-screen button that forwards the tap to
 * SelectActionActivity.openUpgrade, which decides what opens.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the "Upgrade" button on the main screen.
 */
class SelectActionUpgradeClickListener implements View.OnClickListener {
	final SelectActionActivity activity;

	SelectActionUpgradeClickListener(SelectActionActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.openUpgrade();
	}
}

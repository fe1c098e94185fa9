/*
 * Confirm-button listener for the main screen's dialog that records the settings check in
 * MainActivity and then re-evaluates the demo state.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when the confirm button of the main dialog is clicked. Marks the settings as checked
 * and re-checks the demo state.
 */
class MainDialogConfirmListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	MainDialogConfirmListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.markXbmcSettingsChecked();
		// Called after markXbmcSettingsChecked, so whatever that call sets is already in place
		// when the demo state is rechecked.
		activity.recheckDemo();
	}

}

/*
 * Button listener for the main dialog that only re-evaluates the demo state in MainActivity,
 * leaving the settings-checked mark untouched, unlike the confirm listener.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when the main dialog is dismissed. Re-checks the demo state.
 */
class MainDialogDismissListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	MainDialogDismissListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.recheckDemo();
	}

}

/*
 * Dialog listener on MainActivity that first calls launchXbmc and then recheckDemo. The demo state
 * is therefore checked again after the launch has been started.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when the main dialog's launch button is clicked. Launches the app and re-checks the
 * demo state.
 */
class MainDialogOpenXbmcListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	MainDialogOpenXbmcListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// launchXbmc comes first; recheckDemo follows it in the same click.
		activity.launchXbmc();
		activity.recheckDemo();
	}

}

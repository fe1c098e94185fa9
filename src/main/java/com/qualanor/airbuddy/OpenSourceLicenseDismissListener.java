/*
 * Dismiss listener for the license dialog that finishes OpenSourceLicenseActivity, so closing the
 * dialog in any way also leaves the screen.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when the license dialog is dismissed. Closes the activity.
 */
class OpenSourceLicenseDismissListener implements DialogInterface.OnDismissListener {
	final OpenSourceLicenseActivity activity;

	OpenSourceLicenseDismissListener(OpenSourceLicenseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.finish();
	}
}

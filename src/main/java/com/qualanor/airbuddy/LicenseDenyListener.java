/*
 * Dialog listener that finishes LicenseCheckActivity for any button index. The dialog and the
 * index are not read.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Negative button of the not-licensed dialog. Closes the entry screen.
 */
class LicenseDenyListener implements DialogInterface.OnClickListener {
	final LicenseCheckActivity activity;

	LicenseDenyListener(LicenseCheckActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}

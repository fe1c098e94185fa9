/*
 * Dialog listener that finishes LicenseCheckActivity whichever button index arrives. Neither the
 * dialog nor the index is read.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Button of the licence-error dialog. Closes the entry screen.
 */
class LicenseCloseListener implements DialogInterface.OnClickListener {
	final LicenseCheckActivity activity;

	LicenseCloseListener(LicenseCheckActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}

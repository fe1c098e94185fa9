/*
 * Dialog listener that finishes BuyUpgradeFullVersionActivity whichever button index it receives.
 * The dialog itself is left untouched.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Button of the reinstall dialog. Closes the purchase screen.
 */
class ErrorDialogOkListener implements DialogInterface.OnClickListener {
	final BuyUpgradeFullVersionActivity activity;

	ErrorDialogOkListener(BuyUpgradeFullVersionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}

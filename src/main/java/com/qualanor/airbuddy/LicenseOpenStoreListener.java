/*
 * Dialog listener that calls LicenseCheckActivity.openMarketPage, passing the activity as its own
 * context. The entry screen is not finished here.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Positive button of the not-licensed dialog. Opens the store page of this app.
 */
class LicenseOpenStoreListener implements DialogInterface.OnClickListener {
	final LicenseCheckActivity activity;

	LicenseOpenStoreListener(LicenseCheckActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.openMarketPage(activity);
	}
}

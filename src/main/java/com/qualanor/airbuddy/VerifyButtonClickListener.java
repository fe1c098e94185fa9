/*
 * Click listener that forwards the tap to AppNotLicensedActivity.verifyLicenseOnUi.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Verify button of the not-licensed screen.
 */
class VerifyButtonClickListener implements View.OnClickListener {
	final AppNotLicensedActivity activity;

	VerifyButtonClickListener(AppNotLicensedActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.verifyLicenseOnUi();
	}
}

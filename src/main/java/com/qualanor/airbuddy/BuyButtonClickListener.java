/*
 * Forwards any click on the buy button to AppNotLicensedActivity.onBuyClicked. It does not read
 * the clicked view.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Buy button of the not-licensed screen.
 */
class BuyButtonClickListener implements View.OnClickListener {
	final AppNotLicensedActivity activity;

	BuyButtonClickListener(AppNotLicensedActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBuyClicked();
	}
}

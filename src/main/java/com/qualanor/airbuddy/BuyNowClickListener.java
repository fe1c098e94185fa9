/*
 * Dialog listener that first starts the purchase flow through
 * DemoExplanationActivity.openBuyScreen and then finishes that activity. The buy screen is started
 * while this activity still exists.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * "Buy now" of the demo-limit dialog. Opens the purchase screen and closes this one, which ends
 * the refusal of new connections.
 */
class BuyNowClickListener implements DialogInterface.OnClickListener {
	final DemoExplanationActivity activity;

	BuyNowClickListener(DemoExplanationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.openBuyScreen();
		activity.finish();
	}
}

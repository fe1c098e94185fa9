/*
 * Dialog listener that first opens the purchase screen through MainActivity.openBuyUpgrade and
 * then finishes MainActivity, whichever button index arrives.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * "Buy now" of the demo dialog. Opens the purchase screen and closes the router.
 */
class MainBuyNowListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	MainBuyNowListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.openBuyUpgrade();
		activity.finish();
	}
}

/*
 * Dialog listener that calls MainActivity.recheckDemo. The dialog and the button index are not
 * read, and the activity is not finished here.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * "Buy later" of the demo dialog. Re-checks the demo state, which opens the home screen.
 */
class MainBuyLaterListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	MainBuyLaterListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.recheckDemo();
	}
}

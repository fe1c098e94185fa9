/*
 * Dialog listener that only finishes DemoExplanationActivity. It reads neither the dialog nor the
 * button index, so it acts the same for any button.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * "Buy later" of the demo-limit dialog. Closes the screen, which ends the refusal of new
 * connections.
 */
class BuyLaterClickListener implements DialogInterface.OnClickListener {
	final DemoExplanationActivity activity;

	BuyLaterClickListener(DemoExplanationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}

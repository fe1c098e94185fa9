/*
 * Dialog button handler that, whichever button is pressed, opens the upgrade purchase flow, marks
 * the app session as backgrounded, and then finishes the player activity, in that order.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

class ClosePlayerDialogListener implements DialogInterface.OnClickListener {
	final VideoPlayerActivity activity;

	ClosePlayerDialogListener(VideoPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Open the purchase dialog.
		activity.openBuyUpgrade();
		// Mark the session as background too.
		AirBuddyApp.markBackground();
		// Close the player.
		activity.finish();
	}
}

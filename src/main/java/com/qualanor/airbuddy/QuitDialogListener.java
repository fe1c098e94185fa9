/*
 * Dialog button handler that, whichever button was pressed, marks the app session as backgrounded
 * and then closes the player activity, without opening any purchase flow.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

class QuitDialogListener implements DialogInterface.OnClickListener {
	final VideoPlayerActivity activity;

	QuitDialogListener(VideoPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Mark the session as background/quit.
		AirBuddyApp.markBackground();
		activity.finish();
	}
}

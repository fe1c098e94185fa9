/*
 * Delivers the demo-mode timeout. scheduleDemoTimeout queues a single message 0, and when that
 * message arrives the current player activity shows its demo dialog and broadcasts the expiry
 * status.
 */
package com.qualanor.airbuddy;

import android.os.Handler;
import android.os.Message;

class DemoModeHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		// The activity is read from the static VideoPlayerActivity.instance when the message is
		// delivered, so the handler acts on whichever activity is current at that moment.
		if( msg.what == 0 ) {
			// Time has elapsed.
			((VideoPlayerActivity)VideoPlayerActivity.instance).showDemoDialog();
			((VideoPlayerActivity)VideoPlayerActivity.instance).broadcastStatus("DEMO_MODE_TIMER_EXPIRED");
		}
		super.handleMessage(msg);
	}

	/**
	 * Calling this again restarts the countdown instead of adding a second timer, because any
	 * pending message 0 is removed first.
	 */
	public void scheduleDemoTimeout(long millis) {
		// Remove any pending messages.
		removeMessages(0);

		// Send a new one.
		Message msg = new Message();
		msg.what = 0;
		// Schedule to be sent after the said delay.
		sendMessageDelayed(msg, millis);
	}
}

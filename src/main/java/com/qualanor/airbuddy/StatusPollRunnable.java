/*
 * One tick of the controller's status poll; each run sends the status, then posts one follow-up.
 */
package com.qualanor.airbuddy;

class StatusPollRunnable implements Runnable {
	final MediaPlaybackController helper;

	StatusPollRunnable(MediaPlaybackController helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		// Report the playback info, then poll again.
		helper.sendStatus();
		helper.scheduleStatusPoll();
	}
}

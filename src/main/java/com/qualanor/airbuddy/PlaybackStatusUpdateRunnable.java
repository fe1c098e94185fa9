/*
 * One tick of VideoPlayerHelper's status loop: the info is sent first, and each run posts exactly
 * one follow-up through scheduleStatusUpdate.
 */
package com.qualanor.airbuddy;

class PlaybackStatusUpdateRunnable implements Runnable {
	final VideoPlayerHelper helper;

	PlaybackStatusUpdateRunnable(VideoPlayerHelper helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		// Report the playback info, then schedule the next update.
		helper.sendPlaybackInfo();
		helper.scheduleStatusUpdate();
	}
}

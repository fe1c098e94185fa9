/*
 * Deferred stop task for a MediaPlaybackController that only acts while its state is 1 or 2.
 */
package com.qualanor.airbuddy;

class StopPlaybackRunnable implements Runnable {
	final MediaPlaybackController helper;

	StopPlaybackRunnable(MediaPlaybackController helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		// Any other state leaves the controller untouched, so running the task again after it has
		// set state 3 does nothing.
		if( helper.state == 1 ||
			helper.state == 2 ) {

			helper.videoView.stopPlayback();
			helper.state = 3;
			helper.mediaPlayer = null;
		}
	}
}

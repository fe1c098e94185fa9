/*
 * Deferred pause task: pauses the video view only while the helper's state is 1 (playing) and
 * leaves every other state alone.
 */
package com.qualanor.airbuddy;

class VideoPauseRunnable implements Runnable {
	final VideoPlayerHelper helper;

	VideoPauseRunnable(VideoPlayerHelper helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		if( helper.playerState == 1 ) {
			helper.videoView.pause();
		}
	}
}

/*
 * Runnable that pauses the controller's video view only when state is 1, the value
 * PlayPauseListener sets on play.
 */
package com.qualanor.airbuddy;

class PausePlaybackRunnable implements Runnable {
	final MediaPlaybackController helper;

	PausePlaybackRunnable(MediaPlaybackController helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		// Pauses only a playing video.
		if( helper.state == 1 ) {
			helper.videoView.pause();
		}
	}
}

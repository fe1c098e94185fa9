/*
 * Runnable that restarts the controller's video view only when state is 2, the value
 * PlayPauseListener sets on pause.
 */
package com.qualanor.airbuddy;

class StartPlaybackRunnable implements Runnable {
	final MediaPlaybackController helper;

	StartPlaybackRunnable(MediaPlaybackController helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		// Resumes only a paused video.
		if( helper.state == 2 ) {
			helper.videoView.start();
		}
	}
}

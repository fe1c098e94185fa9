/*
 * Seeks the controller's video to a time in seconds, carried by the runnable, and starts playback
 * again.
 */
package com.qualanor.airbuddy;

class SeekRunnable implements Runnable {
	final MediaPlaybackController helper;
	final float seconds;

	SeekRunnable(MediaPlaybackController helper, float seconds) {
		this.helper = helper;
		this.seconds = seconds;
	}

	@Override
	public void run() {
		// Pending until the player reports playing again after the seek.
		helper.state = 0;
		helper.position = helper.seekPosition;
		// Seconds become the view's milliseconds; for example, 12.5 becomes 12500.
		helper.videoView.seekTo((int)(seconds * 1000));
		helper.videoView.start();
	}
}

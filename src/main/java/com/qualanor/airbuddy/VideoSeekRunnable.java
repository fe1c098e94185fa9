/*
 * Deferred seek task: sets state 0 and seeking, shows the target as the current position, converts
 * seconds to milliseconds (2.5 s becomes 2500) and starts playback from there.
 */
package com.qualanor.airbuddy;

class VideoSeekRunnable implements Runnable {
	final VideoPlayerHelper helper;
	final float seconds;

	VideoSeekRunnable(VideoPlayerHelper helper, float seconds) {
		this.helper = helper;
		this.seconds = seconds;
	}

	@Override
	public void run() {
		helper.playerState = 0;
    	helper.currentPosition = helper.seekPosition;
    	helper.seeking = true;
		helper.videoView.seekTo((int)(seconds * 1000));
		helper.videoView.start();
	}
}

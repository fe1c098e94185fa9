/*
 * Deferred stop task: stops the view in any state, sets state 3 and drops the media player
 * reference.
 */
package com.qualanor.airbuddy;

class VideoStopRunnable implements Runnable {
	final VideoPlayerHelper helper;

	VideoStopRunnable(VideoPlayerHelper helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		helper.videoView.stopPlayback();
		helper.playerState = 3;
		helper.mediaPlayer = null;
	}
}

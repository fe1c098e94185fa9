/*
 * Deferred resume task: restarts the video view only when the helper's state is 2 (paused).
 */
package com.qualanor.airbuddy;

class VideoResumeRunnable implements Runnable {
	final VideoPlayerHelper helper;

	VideoResumeRunnable(VideoPlayerHelper helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		if( helper.playerState == 2 ) {
			helper.videoView.start();
		}
	}
}

/*
 * Deferred load task: run opens the stored URL string on the helper, so the load happens on the
 * helper's handler thread.
 */
package com.qualanor.airbuddy;

class VideoLoadRunnable implements Runnable {
	final VideoPlayerHelper helper;
	final String uri;

	VideoLoadRunnable(VideoPlayerHelper helper, String uri) {
		this.helper = helper;
		this.uri = uri;
	}

	@Override
	public void run() {
		helper.openVideo(uri);
	}
}

/*
 * Captures one MediaPlaybackController and URI so that loadVideo can be run later by whatever
 * executes this Runnable.
 */
package com.qualanor.airbuddy;

class LoadVideoRunnable implements Runnable {
	final MediaPlaybackController helper;
	final String uri;

	LoadVideoRunnable(MediaPlaybackController helper, String uri) {
		this.helper = helper;
		this.uri = uri;
	}

	@Override
	public void run() {
		helper.loadVideo(uri);
	}
}

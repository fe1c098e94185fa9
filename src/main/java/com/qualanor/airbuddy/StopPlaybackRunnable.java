package com.qualanor.airbuddy;

class StopPlaybackRunnable implements Runnable {
	final MediaPlaybackController helper;

	StopPlaybackRunnable(MediaPlaybackController helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		if( helper.playerState == 1 ||
			helper.playerState == 2 ) {

			helper.videoView.stopPlayback();
			helper.playerState = 3;
			helper.mediaPlayer = null;
		}
	}
}

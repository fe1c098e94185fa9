package com.qualanor.airbuddy;

import android.media.MediaPlayer;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
	final VideoPlayerActivity activity;

	VideoCompletionListener(VideoPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if( activity.playbackController != null ) {
			activity.playbackController.markCompleted();
		}

		activity.stopAndRelease(false);
		activity.finishIfAllowed();
	}
}

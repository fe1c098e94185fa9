/*
 * Re-reads the helper's cached duration from the view each time the video reports a new size,
 * giving another chance to replace a zero value.
 */
package com.qualanor.airbuddy;

import android.media.MediaPlayer;

class VideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener {
		final VideoPreparedListener listener;

		VideoSizeChangedListener(VideoPreparedListener listener) {
			this.listener = listener;
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// Update the duration.
			listener.helper.duration = listener.helper.readDuration();
		}
	}

/*
 * After a seek finishes, re-reads the helper's duration from the view and clears the seeking flag
 * that the posted seek task set.
 */
package com.qualanor.airbuddy;

import android.media.MediaPlayer;

class VideoSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
		final VideoPreparedListener listener;

		VideoSeekCompleteListener(VideoPreparedListener listener) {
			this.listener = listener;
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// Update the duration.
			listener.helper.duration = listener.helper.readDuration();
			if( listener.helper.seeking == false ) {
			}
			// Reset.
			listener.helper.seeking = false;
		}
	}

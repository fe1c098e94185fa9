/*
 * Shows or hides the controller's progress bar on the MediaPlayer buffering start and end info
 * events.
 */
package com.qualanor.airbuddy;

import android.media.MediaPlayer;
import android.view.View;

class VideoInfoListener implements MediaPlayer.OnInfoListener {
		/**
		 * The helper is reached through this VideoPreparedListener's helper field.
		 */
		final VideoPreparedListener listener;

		VideoInfoListener(VideoPreparedListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Show the progress bar while the stream buffers.
			if( listener.helper.progressBar != null ) {
				if( what == MediaPlayer.MEDIA_INFO_BUFFERING_START ) {
					listener.helper.progressBar.setVisibility(View.VISIBLE);
				}
				else if( what == MediaPlayer.MEDIA_INFO_BUFFERING_END ) {
					listener.helper.progressBar.setVisibility(View.INVISIBLE);
				}
			}
			// Returning false reports the info as not handled, so other info events pass
			// untouched.
			return false;
		}
	}

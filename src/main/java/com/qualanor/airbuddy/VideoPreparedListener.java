/*
 * Runs once the video is prepared. It keeps the media player, marks the helper prepared, hides the
 * progress bar, records whether seeking works in both directions, and hands the player to the
 * activity. It then attaches seek, size and info listeners that point back to it, reads the
 * duration and position, and starts playback, seeking first to the start fraction when one was
 * given.
 */
package com.qualanor.airbuddy;

import android.media.MediaPlayer;
import android.view.View;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
		final VideoPlayerHelper helper;

		VideoPreparedListener(VideoPlayerHelper helper) {
			this.helper = helper;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Keeps the first player seen; a later prepare replaces it only after the stop task
			// has set the field to null.
			if( helper.mediaPlayer == null ) {
				helper.mediaPlayer = mp;
			}
			helper.prepared = true;

			if( helper.progressBar != null ) {
    			helper.progressBar.setVisibility(View.INVISIBLE);
    		}

            if( helper.videoView.canSeekForward() &&
            	helper.videoView.canSeekBackward() )
            {
            	helper.canSeek = true;
            }
            else {
            	helper.canSeek = false;
            }

            if (helper.activity != null) {
            	helper.activity.attachMediaPlayer(mp);
            }
            mp.setOnSeekCompleteListener(new VideoSeekCompleteListener(this));
            mp.setOnVideoSizeChangedListener(new VideoSizeChangedListener(this));
            mp.setOnInfoListener(new VideoInfoListener(this));

            // Update the duration.
            helper.duration = helper.readDuration();
            helper.currentPosition = helper.readCurrentPosition();

            // For example, a duration of 200 s with startFraction 0.1 gives 20 s, which is sent to
            // the view as 20000 ms.
            double startOffset = helper.duration * helper.startFraction;
            if( startOffset > 0.0 ) {
            	// Set the seek position...
            	helper.videoView.seekTo((int)(startOffset * 1000));
            	helper.videoView.start();
            }
            else {
            	// Start right in ...
            	helper.videoView.start();
            }
		}
	}

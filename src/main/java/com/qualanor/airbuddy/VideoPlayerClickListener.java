/*
 * Click handler that asks the activity's player to resume playback, and does nothing while the
 * activity has no player.
 */
package com.qualanor.airbuddy;

import android.view.View;

class VideoPlayerClickListener implements View.OnClickListener {
	final VideoPlayerActivity activity;
	
	VideoPlayerClickListener(VideoPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if( activity.player != null ) {
			activity.player.resumePlayback();
		}
	}
}

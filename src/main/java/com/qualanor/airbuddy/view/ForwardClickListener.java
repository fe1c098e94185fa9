/*
 * On click, seeks the owner's player 15 seconds ahead, refreshes the progress display and keeps
 * the controls shown for 3 seconds. It does nothing without a player.
 */
package com.qualanor.airbuddy.view;

import android.view.View;

/*
 * A forward of 15sec.
 * 
 */
class ForwardClickListener implements View.OnClickListener {
	final PlaybackController owner;

	ForwardClickListener(PlaybackController owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (owner.mediaControl!=null){
			int pos = owner.mediaControl.getCurrentPosition();
			pos += 15000; // 15 sec in ms
			owner.mediaControl.seekTo(pos);
			owner.updateProgress();
			owner.show(3000);
		}
	}
}

/*
 * On click, seeks the owner's player 5 seconds back, refreshes progress and shows the controls for
 * 3 seconds. A null player makes it a no-op.
 */
package com.qualanor.airbuddy.view;

import android.view.View;

/*
 * A rewind of 5sec.
 * 
 */
class RewindClickListener implements View.OnClickListener {
	final PlaybackController owner;

	RewindClickListener(PlaybackController owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if(owner.mediaControl!=null){
			int pos = owner.mediaControl.getCurrentPosition();
			pos -= 5000; //5 sec in ms
			owner.mediaControl.seekTo(pos);
			owner.updateProgress();
			owner.show(3000);
		}
	}
}

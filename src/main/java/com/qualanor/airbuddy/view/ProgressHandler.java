/*
 * Handles the playback controller's timed messages: 1 hides the controls, and 2 refreshes progress
 * and reschedules itself. The controller is held weakly, so messages are dropped once it is gone
 * or has no player.
 */
package com.qualanor.airbuddy.view;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ProgressHandler extends Handler {
	private final WeakReference controller;

	ProgressHandler(PlaybackController controller) {
		this.controller= new WeakReference(controller);
	}

	@Override
	public void handleMessage(Message msg) {
		PlaybackController controller= (PlaybackController) this.controller.get();
		if(controller == null || controller.mediaControl==null){
			return;
		}
		int pos;
		switch (msg.what) {
			case 1: { // fade out
				controller.hide();
				break;
			}
			case 2: { // show progress, repeated on each second while playing
				pos= controller.updateProgress();
				if (!controller.userSeeking && controller.visible && controller.mediaControl.isPlaying()) {
					msg= obtainMessage(2);
					// Lands on the next whole second: at pos 2300 the delay is 700 ms.
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			}
		}
	}
}

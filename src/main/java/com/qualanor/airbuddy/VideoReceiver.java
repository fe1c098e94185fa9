/*
 * Broadcast receiver that passes every received intent unchanged to the activity's dispatchIntent,
 * so command handling lives in the activity.
 */
package com.qualanor.airbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class VideoReceiver extends BroadcastReceiver {
	final VideoPlayerActivity activity;

	VideoReceiver(VideoPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Handle the command now.
		activity.dispatchIntent( intent );
	}
}

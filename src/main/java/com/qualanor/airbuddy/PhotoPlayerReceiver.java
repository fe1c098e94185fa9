/*
 * Broadcast receiver that hands every received intent to PhotoPlayerActivity.handleStopAction,
 * leaving that method to decide what the intent means.
 */
package com.qualanor.airbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes received broadcasts on to the photo player activity.
 */
class PhotoPlayerReceiver extends BroadcastReceiver {
    final PhotoPlayerActivity activity;

    PhotoPlayerReceiver(PhotoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.handleStopAction(intent);
    }
}

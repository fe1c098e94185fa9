/*
 * Broadcast receiver that forwards every received intent unchanged to
 * MusicPlayerActivity.handleIntent; it does no filtering itself, so which intents arrive depends
 * on how it is registered.
 */
package com.qualanor.airbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes received broadcasts on to the music player activity.
 */
class MusicPlayerReceiver extends BroadcastReceiver {
    final MusicPlayerActivity activity;

    MusicPlayerReceiver(MusicPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.handleIntent(intent);
    }
}

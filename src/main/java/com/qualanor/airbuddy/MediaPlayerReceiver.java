/*
 * Broadcast receiver that forwards every received intent unchanged to
 * VideoPlayerActivity.dispatchIntent; it does no filtering itself, so which intents arrive depends
 * on how it is registered.
 */
package com.qualanor.airbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes received broadcasts on to the media player activity.
 */
class MediaPlayerReceiver extends BroadcastReceiver {
    final VideoPlayerActivity activity;

    MediaPlayerReceiver(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.dispatchIntent(intent);
    }

}

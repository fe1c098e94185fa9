/*
 * One-shot demo timer built on Handler messages: startDemoTimer schedules a message with what 0,
 * and when it arrives handleMessage shows the demo dialog and broadcasts a status through the
 * current VideoPlayerActivity instance.
 */
package com.qualanor.airbuddy;

import android.os.Handler;
import android.os.Message;

/**
 * Called when the timer for demo playback expires.
 */
class DemoTimerHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        // Relies on VideoPlayerActivity.instance being set when the delay ends, because both calls
        // go through that static field.
        if (msg.what == 0) {
            // time's up, show the demo dialog
            ((VideoPlayerActivity) VideoPlayerActivity.instance).showDemoDialog();
            ((VideoPlayerActivity) VideoPlayerActivity.instance).broadcastStatus("DEMO_MODE_TIMER_EXPIRED");
        }
        super.handleMessage(msg);
    }

    public void startDemoTimer(long millis) {
        // Cancels any pending timer first, so calling this again restarts the countdown instead of
        // queuing a second expiry.
        removeMessages(0);
        Message msg = new Message();
        msg.what = 0;
        sendMessageDelayed(msg, millis);
    }
}

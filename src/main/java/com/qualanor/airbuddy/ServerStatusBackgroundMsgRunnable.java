/*
 * Runnable that switches the status screen's background message on; it never hides the message.
 */
package com.qualanor.airbuddy;

class ServerStatusBackgroundMsgRunnable implements Runnable {
    final ServerStatusActivity activity;
    ServerStatusBackgroundMsgRunnable(ServerStatusActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        // When this finally runs, it makes the background message visible.
        activity.setBackgroundMsgVisible(true);
    }
}

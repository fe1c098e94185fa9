/*
 * Runnable that calls the activity's scheduleRefresh each time it is run.
 */
package com.qualanor.airbuddy;

class ServerStatusUpdateRunnable implements Runnable {
    final ServerStatusActivity activity;
    ServerStatusUpdateRunnable(ServerStatusActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.scheduleRefresh();
    }
}

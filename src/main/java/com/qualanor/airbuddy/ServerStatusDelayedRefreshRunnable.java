package com.qualanor.airbuddy;

class ServerStatusDelayedRefreshRunnable implements Runnable {
    final ServerStatusActivity activity;
    ServerStatusDelayedRefreshRunnable(ServerStatusActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        // When this finally runs, it makes the background message visible.
        activity.setBackgroundMsgVisible(true);
    }
}

package com.qualanor.airbuddy.airplay;

/**
 * Asks the callback to refresh. Does nothing when no callback is set.
 */
class ServerRefreshTask implements Runnable {
    final AirPlayManager owner;

    ServerRefreshTask(AirPlayManager owner) {
        this.owner = owner;
    }

    public void run() {
        if (owner.callback != null)
            owner.callback.onRefresh();
    }

}

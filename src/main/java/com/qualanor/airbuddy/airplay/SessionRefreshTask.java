/*
 * A TimerTask that holds a fixed owner manager and a reassignable target manager, both set at
 * construction.
 */
package com.qualanor.airbuddy.airplay;

import java.util.TimerTask;

class SessionRefreshTask extends TimerTask {
    final AirPlayManager owner;
    AirPlayManager target;

    public SessionRefreshTask(AirPlayManager owner, AirPlayManager target) {
        this.owner=owner;
        this.target = target;
    }

    public void run() {
    }
}

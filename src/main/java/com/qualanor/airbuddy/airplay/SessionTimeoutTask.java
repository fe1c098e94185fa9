/*
 * A TimerTask that holds a fixed owner manager and a replaceable target manager, both given to the
 * constructor.
 */
package com.qualanor.airbuddy.airplay;

import java.util.TimerTask;

class SessionTimeoutTask extends TimerTask {
    final AirPlayManager owner;
    AirPlayManager target;

    public SessionTimeoutTask(AirPlayManager b, AirPlayManager c) {
        this.owner=b;
        target = c;
    }

    public void run() {
    }

}

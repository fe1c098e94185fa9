/*
 * Timer task that ends the demo session by aborting the owner's connection, resetting its state
 * and clearing the app's demo timer; run uses only owner.
 */
package com.qualanor.airbuddy.airplay;

class DemoTimerTask extends SessionTimeoutTask {
    public DemoTimerTask(AirPlayManager b, AirPlayManager c) {
        super(b, c);
    }

    public void run() {
        owner.abort();
        owner.resetState();
        // The timer is cleared last, after the connection is closed and the state reset.
        owner.app.demoTimer = null;
    }

}

package com.qualanor.airbuddy.airplay;

class KeepAliveTask2 extends SessionRefreshTask {
    public KeepAliveTask2(AirPlayManager b, AirPlayManager c) {
        super(b, c);
    }

    /**
     * Sends a keep-alive to the target, then reschedules on the owner unless it has stopped.
     */
    public void run() {
        target.sendKeepAlive();
        if (!owner.stopped)
            owner.rescheduleKeepAlive();
    }
}

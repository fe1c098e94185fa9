package com.qualanor.airbuddy.airplay;

class SessionCleanupTask extends SessionTimeoutTask {
    public SessionCleanupTask(AirPlayManager b, AirPlayManager c) {
        super(b, c);
    }

    public void run() {
        owner.closeConnection();
        owner.resetState();
        // The timer is cleared last, after the connection is closed and the state reset.
        owner.service.cleanupTimer = null;
    }

}

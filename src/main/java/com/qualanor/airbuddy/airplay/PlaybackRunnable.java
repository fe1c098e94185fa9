package com.qualanor.airbuddy.airplay;

/**
 * Reports the request's code and device name to the activity. The name is empty when the request
 * has no device.
 */
class PlaybackRunnable implements Runnable {
    final AirPlayManager owner;
    final AirPlayRequest session;

    PlaybackRunnable(AirPlayManager owner, AirPlayRequest session) {
        this.owner = owner;
        this.session = session;
    }

    public void run() {
        if (owner.activity != null) {
            String deviceName = "";
            if (session.device != null)
                deviceName = session.device.name;
            owner.activity.onCommunicationError(session.code, deviceName);
        }
    }
}

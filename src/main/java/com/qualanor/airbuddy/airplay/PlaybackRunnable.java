/*
 * Runnable that reports a failed request to the activity through onCommunicationError. It passes
 * the request's code, for example -1 when RequestTask caught an exception from sendRequest.
 */
package com.qualanor.airbuddy.airplay;

/**
 * Reports the request's code and device name to the activity. The name is empty when the request
 * has no device.
 */
class PlaybackRunnable implements Runnable {
    final AirPlayManager owner;
    final AirPlayRequest request;

    PlaybackRunnable(AirPlayManager owner, AirPlayRequest request) {
        this.owner = owner;
        this.request = request;
    }

    public void run() {
        if (owner.activity != null) {
            String deviceName = "";
            if (request.device != null)
                deviceName = request.device.name;
            owner.activity.onCommunicationError(request.code, deviceName);
        }
    }
}

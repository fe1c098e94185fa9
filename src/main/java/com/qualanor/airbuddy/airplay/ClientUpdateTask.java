package com.qualanor.airbuddy.airplay;

/**
 * Reports the item's status and device name to the callback. The name is empty when the item has
 * no device.
 */
class ClientUpdateTask implements Runnable {
    final AirPlayManager owner;
    final MediaItem session;

    ClientUpdateTask(AirPlayManager owner, MediaItem session) {
        this.owner = owner;
        this.session = session;
    }

    public void run() {
        if (owner.callback != null) {
            String deviceName = "";
            if (session.session != null)
                deviceName = session.session.name;
            owner.callback.onItemStatus(session.status, deviceName);
        }
    }
}

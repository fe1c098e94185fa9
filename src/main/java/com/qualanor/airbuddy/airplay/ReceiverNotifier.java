package com.qualanor.airbuddy.airplay;

/**
 * Forwards one device change to the owner's deviceListener. If no listener is set when it runs, it
 * does nothing.
 */
class ReceiverNotifier implements Runnable {
    final DeviceInfo listener;
    final AirPlayDiscovery owner;
    
    ReceiverNotifier(final AirPlayDiscovery owner, final DeviceInfo listener) {
        super();
        this.owner = owner;
        this.listener = listener;
    }
    
    public void run() {
        if (null != this.owner.deviceListener) {
            this.owner.deviceListener.onDeviceLost(this.listener);
        }
    }
}

/*
 * Runnable that reports one lost device to the owner's listener. The listener is read when run()
 * executes, so a listener cleared in the meantime is skipped.
 */
package com.qualanor.airbuddy.airplay;

class ReceiverNotifier implements Runnable {
    final DeviceInfo device;
    final AirPlayDiscovery owner;
    
    ReceiverNotifier(final AirPlayDiscovery owner, final DeviceInfo device) {
        super();
        this.owner = owner;
        this.device = device;
    }
    
    public void run() {
        if (null != this.owner.deviceListener) {
            this.owner.deviceListener.onDeviceLost(this.device);
        }
    }
}

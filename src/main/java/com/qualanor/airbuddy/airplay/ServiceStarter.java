/*
 * Runnable that repeats the service's network check each time it runs; it keeps no state besides
 * the service.
 */
package com.qualanor.airbuddy.airplay;

/**
 * Posted by checkNetworkState while the network is not usable, to check it again.
 */
class ServiceStarter implements Runnable {

    final AirPlayService service;

    ServiceStarter(AirPlayService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.checkNetworkState();
    }
}

/*
 * Receiver for connectivity broadcasts that hands every one to the service's network check.
 */
package com.qualanor.airbuddy.airplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * CONNECTIVITY_CHANGE: checks the network again, which republishes the mDNS records once it is
 * usable.
 */
class ConnectivityReceiver extends BroadcastReceiver {

    final AirPlayService service;

    ConnectivityReceiver(AirPlayService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected, so each repeated broadcast triggers a full recheck.
        service.checkNetworkState();
    }
}

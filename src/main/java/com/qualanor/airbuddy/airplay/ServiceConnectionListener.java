/*
 * Connection callback for the service that only writes connect and disconnect events to the debug
 * log, tagged with the service's name.
 */
package com.qualanor.airbuddy.airplay;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.qualanor.airbuddy.log.DebugLog;

/**
 * The service's connection callback. Nothing binds to the service (onBind returns null), so it
 * only logs.
 */
class ServiceConnectionListener implements ServiceConnection {

    final AirPlayService service;

    ServiceConnectionListener(AirPlayService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // logFiltered drops the message unless debug logging is on, so otherwise these events are
        // not recorded anywhere.
        DebugLog.logFiltered(service.serviceName, "Connected to " + name);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        DebugLog.logFiltered(service.serviceName, "Disconnected from " + name);
    }
}

/*
 * Hands control back to the activity once its bound service connects, by calling connectOrSend. A
 * disconnect is ignored, and the binder passed in is never used.
 */
package com.qualanor.airbuddy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class SendContentServiceConnection implements ServiceConnection {
    final SendContentActivity activity;
    SendContentServiceConnection(SendContentActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.connectOrSend();
    }
}

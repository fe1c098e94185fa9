/*
 * Dialog button listener whose click body is empty. It holds the activity but never uses it, so
 * the button does only what the dialog does on its own.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Does nothing when the dialog button is clicked.
 */
class RemoteControlSelectDeviceNoopListener implements DialogInterface.OnClickListener {
    final RemoteControlActivity activity;

    RemoteControlSelectDeviceNoopListener(RemoteControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nothing to do here
    }
}

/*
 * When its dialog is cancelled, calls applyAirplayPassword with null instead of any typed text.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

class SettingsClientServerCancelListener implements DialogInterface.OnCancelListener {
    final SettingsClientServerActivity activity;
    SettingsClientServerCancelListener(SettingsClientServerActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        activity.applyAirplayPassword(null);
    }
}

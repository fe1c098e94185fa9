/*
 * Dialog button handler that calls applyAirplayPassword with null whatever button was pressed,
 * matching the cancel path rather than passing entered text.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

class SettingsClientServerDialogListener implements
        android.content.DialogInterface.OnClickListener {
    final SettingsClientServerActivity activity;
    SettingsClientServerDialogListener(SettingsClientServerActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.applyAirplayPassword(null);
    }
}

/*
 * Stops the server when a button of the activity's dialog is pressed; which button was pressed is
 * not checked.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

class ServerStatusConfirmDialogListener implements android.content.DialogInterface.OnClickListener {
    final ServerStatusActivity activity;
    ServerStatusConfirmDialogListener(ServerStatusActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.stopServer();
    }
}

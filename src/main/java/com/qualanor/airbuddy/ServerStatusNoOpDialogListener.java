/*
 * Dialog button handler that does nothing, so pressing the button has only the dialog's default
 * effect.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

class ServerStatusNoOpDialogListener implements DialogInterface.OnClickListener {
    final ServerStatusActivity activity;
    ServerStatusNoOpDialogListener(ServerStatusActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}

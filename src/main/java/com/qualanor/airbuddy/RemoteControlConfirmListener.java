/*
 * Dialog button listener whose click calls RemoteControlActivity.stopPlayback, without checking
 * which button was pressed.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when the user confirms the dialog. Stops playback.
 */
class RemoteControlConfirmListener implements DialogInterface.OnClickListener {
    final RemoteControlActivity activity;

    RemoteControlConfirmListener(RemoteControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.stopPlayback();
    }
}

/*
 * Dialog button listener that clears SendContentActivity.contentUrl, dropping the pending content;
 * the activity itself is not finished here.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when the user has elected to cancel sending the item received. Clears
 * the pending content.
 */
class SendContentClearListener implements DialogInterface.OnClickListener {
    final SendContentActivity activity;

    SendContentClearListener(SendContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.contentUrl = null;
    }
}

/*
 * Closes the sending activity without animation when its dialog is cancelled, for example by the
 * back key.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

class SendContentCancelListener implements DialogInterface.OnCancelListener {
    final SendContentActivity activity;
    SendContentCancelListener(SendContentActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finishWithoutAnimation();
    }
}

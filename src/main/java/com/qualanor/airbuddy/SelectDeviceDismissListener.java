/*
 * Dismiss listener that finishes SelectDeviceActivity without animation, but only when
 * dialogVisible is set, so a dismissal while that flag is false leaves the activity open.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when the dialog is dismissed. Finishes the activity if the dialog
 * was visible.
 */
class SelectDeviceDismissListener implements DialogInterface.OnDismissListener {
    final SelectDeviceActivity activity;

    SelectDeviceDismissListener(SelectDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (activity.dialogVisible) {
            activity.finishWithoutAnimation();
        }
    }

}

/*
 * Dialog button listener that ends SendContentActivity without animation on click, whichever
 * button it is attached to.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when the dialog button is clicked. Finishes the activity.
 */
class SendContentSendListener implements DialogInterface.OnClickListener {
    final SendContentActivity activity;

    SendContentSendListener(SendContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishWithoutAnimation();
    }
}

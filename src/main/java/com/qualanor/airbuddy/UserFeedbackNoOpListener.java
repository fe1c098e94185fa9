/*
 * Dialog button handler whose click does nothing, leaving only the dialog's default button
 * behaviour.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

class UserFeedbackNoOpListener implements DialogInterface.OnClickListener {
    final UserFeedbackActivity activity;
    UserFeedbackNoOpListener(UserFeedbackActivity activity) {
        this.activity = activity;
    }
    public void onClick(DialogInterface dialog, int which) {
        // noop
    }
}

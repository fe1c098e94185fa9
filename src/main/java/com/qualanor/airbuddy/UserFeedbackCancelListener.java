/*
 * Dialog button handler with an empty click method; pressing the button has only the dialog's
 * default effect.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

class UserFeedbackCancelListener implements DialogInterface.OnClickListener {
    final UserFeedbackActivity activity;
    UserFeedbackCancelListener(UserFeedbackActivity activity) {
        this.activity = activity;
    }
    public void onClick(DialogInterface dialog, int which) {
        // noop
    }
}

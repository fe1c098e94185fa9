/*
 * Empty dialog button handler: a click changes nothing beyond the dialog's own default behaviour.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

class UserFeedbackDismissListener implements DialogInterface.OnClickListener {
    final UserFeedbackActivity activity;
    UserFeedbackDismissListener(UserFeedbackActivity activity) {
        this.activity = activity;
    }
    public void onClick(DialogInterface dialog, int which) {
        // noop
    }
}

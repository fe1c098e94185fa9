/*
 * Submits the feedback through the activity when a dialog button is pressed; which button it was
 * is not checked.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

class UserFeedbackSendListener implements DialogInterface.OnClickListener {
    final UserFeedbackActivity activity;
    UserFeedbackSendListener(UserFeedbackActivity activity) {
        this.activity = activity;
    }
    public void onClick(DialogInterface dialog, int which) {
        activity.submitFeedback ();
    }
}

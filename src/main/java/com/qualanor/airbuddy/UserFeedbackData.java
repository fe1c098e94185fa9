package com.qualanor.airbuddy;

/**
 * Plain holder for a feedback subject and message, tied to its activity.
 */
class UserFeedbackData {
    String subject;
    String message;

    final UserFeedbackActivity activity;
    UserFeedbackData(UserFeedbackActivity activity) {
        this.activity = activity;
    }
}

package com.qualanor.airbuddy;

/**
 * Plain holder for a feedback email and name, tied to its activity.
 */
class UserFeedbackData {
    String email;
    String name;

    final UserFeedbackActivity activity;
    UserFeedbackData(UserFeedbackActivity activity) {
        this.activity = activity;
    }
}

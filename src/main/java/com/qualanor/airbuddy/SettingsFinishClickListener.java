/*
 * Closes the settings screen by calling finish on the activity when its view is clicked.
 */
package com.qualanor.airbuddy;

import android.view.View;

class SettingsFinishClickListener implements View.OnClickListener {
    final SettingsActivity activity;
    SettingsFinishClickListener(SettingsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.finish();
    }
}

/*
 * Closes the settings activity by calling finish on it when its view is clicked.
 */
package com.qualanor.airbuddy;

import android.view.View;

class SettingsClientServerFinishListener implements View.OnClickListener {
    final SettingsClientServerActivity activity;
    SettingsClientServerFinishListener(SettingsClientServerActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.finish();
    }
}

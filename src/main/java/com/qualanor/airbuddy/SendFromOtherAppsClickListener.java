/*
 * Forwards a click on its view to the activity, which then shows its share targets.
 */
package com.qualanor.airbuddy;

import android.view.View;

class SendFromOtherAppsClickListener implements View.OnClickListener {
    final SendFromOtherAppsActivity activity;
    SendFromOtherAppsClickListener(SendFromOtherAppsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.showShareTargets();
    }
}

/*
 * Launches the app tapped in the picker list by looking it up in the activity's allApps at the
 * clicked position, so that list must match the shown order. Negative positions are ignored.
 */
package com.qualanor.airbuddy;

import android.view.View;
import android.widget.AdapterView;

import com.qualanor.airbuddy.util.AppEntry;

class SendFromOtherAppsAppClickListener implements AdapterView.OnItemClickListener {
    final SendFromOtherAppsActivity activity;
    SendFromOtherAppsAppClickListener(SendFromOtherAppsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0) {
            AppEntry app = (AppEntry) activity.allApps.get(position);
            activity.launchApp(app);
        }
    }
}

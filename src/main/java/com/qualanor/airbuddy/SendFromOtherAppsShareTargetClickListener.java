/*
 * Turns a tap in the share-target list into the matching AppEntry and hands it to
 * SendFromOtherAppsActivity.launchChosenApp.
 */
package com.qualanor.airbuddy;

import android.view.View;
import android.widget.AdapterView;

import com.qualanor.airbuddy.util.AppEntry;

class SendFromOtherAppsShareTargetClickListener implements AdapterView.OnItemClickListener {
    final SendFromOtherAppsActivity activity;
    SendFromOtherAppsShareTargetClickListener(SendFromOtherAppsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Negative positions are skipped. The position indexes shareTargets directly, so the list
        // shown must follow shareTargets order one to one.
        if (position >= 0) {
            // The cast expects every entry in shareTargets to be an AppEntry.
            AppEntry app = (AppEntry) activity.shareTargets.get(position);
            activity.launchChosenApp(app);
        }
    }
}

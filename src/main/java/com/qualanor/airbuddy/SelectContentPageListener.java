package com.qualanor.airbuddy;

import android.support.v4.view.dg;

/**
 * Called when the page of the tab pager changes. Records the new tab and updates the tab display.
 */
class SelectContentPageListener implements dg {
    final SelectContentActivity activity;

    SelectContentPageListener(SelectContentActivity activity) {
        this.activity = activity;
    }

    public void a(int position) {
        activity.tabIndex = position;
        activity.refreshTab();
        activity.tabBar.selectTab(position);

    }

    @Override
    public void a(int position, float offset, int offsetPixels) {

    }

    @Override
    public void b(int state) {

    }
}

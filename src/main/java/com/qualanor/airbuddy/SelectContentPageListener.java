/*
 * Keeps SelectContentActivity in step with its ViewPager: on a page change it stores the index in
 * tabIndex, rebuilds the options menu and selects the matching action bar tab, while scroll events
 * are ignored.
 */
package com.qualanor.airbuddy;

import android.support.v4.view.ViewPager;

/**
 * Called when the page of the tab pager changes. Records the new tab and updates the tab display.
 */
class SelectContentPageListener implements ViewPager.OnPageChangeListener {
    final SelectContentActivity activity;

    SelectContentPageListener(SelectContentActivity activity) {
        this.activity = activity;
    }

    public void onPageSelected(int position) {
        activity.tabIndex = position;
        // Invalidated after tabIndex is set, so the rebuilt menu sees the new tab.
        activity.supportInvalidateOptionsMenu();
        // Pager pages and action bar tabs share indexes, so the page position selects the matching
        // tab directly.
        activity.actionBar.setSelectedNavigationItem(position);

    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}

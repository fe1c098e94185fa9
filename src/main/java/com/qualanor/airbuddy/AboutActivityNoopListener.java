/*
 * Gives an about-screen dialog button a listener whose onClick does nothing, so pressing that
 * button triggers no action in AboutActivity.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when a dialog of the about screen is closed and no action should be taken.
 */
class AboutActivityNoopListener implements DialogInterface.OnClickListener {
    final AboutActivity activity;

    AboutActivityNoopListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nothing to do
    }

}

/*
 * Passes the confirmation of the about screen's dialog on to AboutActivity.openUploadLog. It
 * ignores the dialog and the button index, so every button wired to it uploads the log.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when the user confirms the dialog of the about screen. Opens the log upload.
 */
class AboutActivityUploadLogListener implements DialogInterface.OnClickListener {
    final AboutActivity activity;

    AboutActivityUploadLogListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openUploadLog();
    }

}

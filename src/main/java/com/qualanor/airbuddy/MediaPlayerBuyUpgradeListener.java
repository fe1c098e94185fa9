/*
 * Dialog listener on VideoPlayerActivity. It opens the upgrade screen, calls
 * AirBuddyApp.markBackground and then finishes the player. The button index is not read, so any
 * button wired to it does the same.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Handles clicks on the upgrade button of a media player dialog. Opens the
 * "buy upgrade" screen, marks the app as in the background and closes the
 * media player.
 */
class MediaPlayerBuyUpgradeListener implements DialogInterface.OnClickListener {
    final VideoPlayerActivity activity;

    MediaPlayerBuyUpgradeListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.openBuyUpgrade();
        // Runs after the upgrade screen has been started but before the player is finished.
        AirBuddyApp.markBackground();
        activity.finish();
    }
}

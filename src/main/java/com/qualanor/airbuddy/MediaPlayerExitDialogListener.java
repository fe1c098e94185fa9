/*
 * Exit-button listener for a video player dialog that marks the application as backgrounded
 * through AirBuddyApp and then finishes VideoPlayerActivity.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Handles clicks on the exit button of a media player dialog. Marks the app
 * as in the background and closes the media player.
 */
class MediaPlayerExitDialogListener implements DialogInterface.OnClickListener {
    final VideoPlayerActivity activity;

    MediaPlayerExitDialogListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Marked before finish, so the background state is already set while the activity closes.
        AirBuddyApp.markBackground();
        activity.finish();
    }
}

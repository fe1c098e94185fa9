/*
 * Retry button listener that resends the stored contentUrl from the stored playbackPosition
 * through SendContentActivity.sendUrl, so the retry starts where the earlier attempt was set to
 * start.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when the user opts to retry. Sends the content again from the stored
 * position.
 */
class SendContentRetryListener implements DialogInterface.OnClickListener {
    final SendContentActivity activity;

    SendContentRetryListener(SendContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.sendUrl(activity.contentUrl, activity.playbackPosition);
    }
}

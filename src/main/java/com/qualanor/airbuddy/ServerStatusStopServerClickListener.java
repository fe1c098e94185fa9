/*
 * Click listener on the status screen that forwards the tap to
 * ServerStatusActivity.showStopConfirm.
 */
package com.qualanor.airbuddy;

import android.view.View;

class ServerStatusStopServerClickListener implements android.view.View.OnClickListener {
    final ServerStatusActivity activity;
    ServerStatusStopServerClickListener(ServerStatusActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        // Stop first shows the stop confirmation instead of acting at once.
        activity.showStopConfirm();
    }
}

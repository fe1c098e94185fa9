package com.qualanor.airbuddy;

import android.view.View;

class ServerStatusRestartClickListener implements android.view.View.OnClickListener {
    final ServerStatusActivity activity;
    ServerStatusRestartClickListener(ServerStatusActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        // Restart first shows the stop confirmation instead of acting at once.
        activity.showStopConfirm();
    }
}

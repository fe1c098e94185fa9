/*
 * Starts the server through the activity when its view is clicked, with no check made first.
 */
package com.qualanor.airbuddy;

import android.view.View;

class ServerStatusStartClickListener implements android.view.View.OnClickListener {
    final ServerStatusActivity activity;
    ServerStatusStartClickListener(ServerStatusActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.startServer();
    }
}

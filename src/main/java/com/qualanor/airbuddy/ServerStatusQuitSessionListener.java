/*
 * On click, broadcasts a command to quit the music player session, but only while the app-wide
 * AirPlay flag says it is running.
 */
package com.qualanor.airbuddy;

import android.view.View;

class ServerStatusQuitSessionListener implements android.view.View.OnClickListener {
    final ServerStatusActivity activity;
    ServerStatusQuitSessionListener(ServerStatusActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        if (AirBuddyApp.airPlayRunning) {
            activity.sendBroadcast("CMD_MUSIC_PLAYER_QUIT_SESSION");    
        }
    }
}

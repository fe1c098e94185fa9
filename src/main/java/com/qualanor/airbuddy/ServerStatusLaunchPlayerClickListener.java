/*
 * Click listener on the status screen that forwards the tap to
 * ServerStatusActivity.openMusicPlayer.
 */
package com.qualanor.airbuddy;

import android.view.View;

class ServerStatusLaunchPlayerClickListener implements android.view.View.OnClickListener {
    final ServerStatusActivity activity;
    ServerStatusLaunchPlayerClickListener(ServerStatusActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        // This click opens the music player; the handler stops nothing itself.
        activity.openMusicPlayer();
    }
}

/*
 * Receiver that replays a session's current state when asked. Metadata and album art are always
 * sent again, but progress only once the session has progressText; each goes out through the
 * session's own send methods.
 */
package com.qualanor.airbuddy.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Answers GET_MUSIC_PLAYBACK_INFO, which the music player sends when it opens, with what the
 * session knows: metadata, album art and progress.
 */
class PlaybackInfoReceiver extends BroadcastReceiver {

    final RtspSession session;

    PlaybackInfoReceiver(RtspSession session) {
        this.session = session;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        session.sendMetadataUpdate();
        session.sendAlbumArtUpdate();
        // Progress is known once the sender has sent it
        if (session.progressText != null) {
            session.sendProgressUpdate();
        }
    }
}

/*
 * Routes each local broadcast by its action. The two named actions are checked first and anything
 * else goes to the RTSP server, so a new action needs its own branch before that fallback.
 */
package com.qualanor.airbuddy.airplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Local broadcasts to the running service: player status and the demo timer go to the AirPlay
 * server's sessions, CMD_MDNS_UPDATE republishes the mDNS records, and
 * CMD_MUSIC_PLAYER_QUIT_SESSION ends the current AirTunes session.
 */
class CommandReceiver extends BroadcastReceiver {

    final AirPlayService service;

    CommandReceiver(AirPlayService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Calling equals on the constant also handles a null action, which then falls through to
        // the RTSP server.
        if ("CMD_MDNS_UPDATE".equals(action)) {
            service.restartDiscovery();
        } else if ("CMD_MUSIC_PLAYER_QUIT_SESSION".equals(action)) {
            // When audioStreamer or rtspServer is null, the broadcast is dropped without a log.
            if (service.audioStreamer != null) {
                service.audioStreamer.stopCurrentSession();
            }
        } else if (service.rtspServer != null) {
            service.rtspServer.handleIntent(intent);
        }
    }
}

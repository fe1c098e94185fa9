/*
 * Reacts to the normal end of video playback by marking the player stopped, stopping it with
 * notification and letting VideoPlayerActivity finish if it is inactive.
 */
package com.qualanor.airbuddy;

import android.media.MediaPlayer;

/**
 * Invoked when the video completes playback normally. Notifies the player,
 * stops playback and lets the media player activity exit.
 */
class MediaPlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    final VideoPlayerActivity activity;

    MediaPlayerCompletionListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player may already be gone; stopPlayerAndNotify and finishIfInactive still run
        // either way.
        if (activity.player != null) {
            activity.player.markStopped();
        }
        activity.stopPlayerAndNotify(false);
        activity.finishIfInactive();
    }

}

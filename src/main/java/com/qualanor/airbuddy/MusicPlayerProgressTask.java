/*
 * Self-rescheduling ticker for MusicPlayerActivity: each run advances the shown position by one
 * step, updates the position text and progress bar, loads pending album art at its marked
 * position, and posts activity.progressTicker again after 1000 ms.
 */
package com.qualanor.airbuddy;

/**
 * A runnable implementation that is called once per second to update the
 * progress of the currently playing song.
 */
class MusicPlayerProgressTask implements Runnable {
    final MusicPlayerActivity activity;

    MusicPlayerProgressTask(MusicPlayerActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // only update while a duration is known
        if (activity.duration > 0) {
            // Once position passes duration the counter stops advancing and the display freezes,
            // but the task keeps rescheduling itself.
            if (activity.position <= activity.duration) {
                if (activity.positionText != null) {
                    activity.positionText.setText(activity.formatTime(activity.duration, activity.position));
                }
                // Progress is a percentage out of 100: position 30 of duration 120 gives 30 * 100
                // / 120 = 25.
                activity.progressBar.setProgress((int) (this.activity.position * 100 / activity.duration));
                // load pending album art once the marked position is reached
                if ((activity.position == activity.albumArtPosition) && activity.albumArtPending) {
                    activity.loadAlbumArt(activity.albumArtFile);
                }
                // One step per 1000 ms tick, so position tracks how many ticks have run since it
                // was last set.
                activity.position++;
            }
        }
        // Reposts unconditionally, even while no duration is known, so the loop runs until
        // something removes this callback from the handler.
        activity.handler.postDelayed(activity.progressTicker, 1000);
    }
}

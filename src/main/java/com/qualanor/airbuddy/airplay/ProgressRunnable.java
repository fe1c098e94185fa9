/*
 * Runnable holding a snapshot of duration and position for one progress update; both floats reach
 * updatePlaybackProgress unchanged and in that order.
 */
package com.qualanor.airbuddy.airplay;

/**
 * Passes the duration and position captured at construction to the activity, if one is set.
 */
class ProgressRunnable implements Runnable {
    final AirPlayManager owner;
    final float duration, position;

    ProgressRunnable(AirPlayManager owner, float duration, float position) {
        this.owner = owner;
        this.duration = duration;
        this.position = position;
    }

    public void run() {
        if (owner.activity != null)
            owner.activity.updatePlaybackProgress(duration, position);
    }
}

/*
 * Runnable carrying one playback state value, fixed at construction, so a later state change does
 * not alter what this instance delivers.
 */
package com.qualanor.airbuddy.airplay;

/**
 * Delivers one play state to onPlaybackStateChanged. Does nothing without an activity.
 */
class PlayStateRunnable implements Runnable {
    final AirPlayManager owner;
    final int value;

    PlayStateRunnable(AirPlayManager owner, int value) {
        this.owner = owner;
        this.value = value;
    }

    public void run() {
        if (owner.activity != null)
            owner.activity.onPlaybackStateChanged(value);
    }
}

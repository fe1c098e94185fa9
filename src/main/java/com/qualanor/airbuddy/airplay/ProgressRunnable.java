package com.qualanor.airbuddy.airplay;

/**
 * Passes the duration and position captured at construction to the activity, if one is set.
 */
class ProgressRunnable implements Runnable {
    final AirPlayManager owner;
    final float timeValue, rateValue;

    ProgressRunnable(AirPlayManager owner, float timeValue, float rateValue) {
        this.owner = owner;
        this.timeValue = timeValue;
        this.rateValue = rateValue;
    }

    public void run() {
        if (owner.activity != null)
            owner.activity.updatePlaybackProgress(timeValue, rateValue);
    }
}

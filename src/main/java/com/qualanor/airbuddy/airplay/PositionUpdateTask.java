package com.qualanor.airbuddy.airplay;

/**
 * Passes the time and rate captured at construction to the callback, if one is set.
 */
class PositionUpdateTask implements Runnable {
    final AirPlayManager owner;
    final float timeValue, rateValue;

    PositionUpdateTask(AirPlayManager owner, float timeValue, float rateValue) {
        this.owner = owner;
        this.timeValue = timeValue;
        this.rateValue = rateValue;
    }

    public void run() {
        if (owner.callback != null)
            owner.callback.onPositionUpdate(timeValue, rateValue);
    }
}

package com.qualanor.airbuddy.airplay;

/**
 * Delivers one int to onValueChanged. Does nothing without a callback.
 */
class IntCallbackTask implements Runnable {
    final AirPlayManager owner;
    final int value;

    IntCallbackTask(AirPlayManager owner, int value) {
        this.owner = owner;
        this.value = value;
    }

    public void run() {
        if (owner.callback != null)
            owner.callback.onValueChanged(value);
    }
}

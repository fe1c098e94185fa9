/*
 * Runnable that calls onSelectionIgnored on the manager's activity, reading the activity when it
 * runs rather than when it was created.
 */
package com.qualanor.airbuddy.airplay;

/**
 * Tells the activity that a request went through. Does nothing when no activity is set.
 */
class ClearStateRunnable implements Runnable {
    final AirPlayManager owner;

    ClearStateRunnable(AirPlayManager owner) {
        this.owner = owner;
    }

    public void run() {
        if (owner.activity != null)
            owner.activity.onSelectionIgnored();
    }

}

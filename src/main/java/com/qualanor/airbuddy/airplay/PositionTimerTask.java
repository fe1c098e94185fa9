/*
 * Timer task that polls the playback position by calling getScrubPosition on its target manager;
 * owner goes to the superclass but is not used in run.
 */
package com.qualanor.airbuddy.airplay;

class PositionTimerTask extends SessionRefreshTask {
    public PositionTimerTask(AirPlayManager owner, AirPlayManager target) {
        super(owner, target);
    }

    /**
     * Asks the target for its playback position; the timer repeats this every 2 s.
     */
    public void run() {
        target.getScrubPosition();
    }
}

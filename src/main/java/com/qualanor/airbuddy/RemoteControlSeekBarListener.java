/*
 * Seek-bar listener for RemoteControlActivity that shares seekProgress and seeking with the
 * activity: touch start sets seeking and records the starting progress, user drags update
 * seekProgress and the position text, and release clears seeking and seeks to the matching time.
 */
package com.qualanor.airbuddy;

import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

/**
 * Handles events on the scrub bar. While the user drags, the position text is
 * updated. When tracking stops a seek command is issued for the new location.
 */
class RemoteControlSeekBarListener implements OnSeekBarChangeListener {
    final RemoteControlActivity activity;

    RemoteControlSeekBarListener(RemoteControlActivity activity) {
        this.activity = activity;
    }

    int progress = 0;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progress = progress;
        // Only user drags change activity state, so progress set by code leaves seekProgress and
        // the text alone.
        if (fromUser) {
            activity.seekProgress = progress;
            // Maps progress onto the duration: with max 1000, progress 250 and duration 200,
            // position is 200 * 0.25 = 50; the float cast keeps the ratio from being truncated to
            // 0.
            float position = activity.duration * ((float) activity.seekProgress / seekBar.getMax());
            // show the position being dragged to
            if (activity.currentPositionText != null) {
                activity.currentPositionText.setText(activity.formatProgress((long) activity.duration, (long) position));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        activity.seekProgress = seekBar.getProgress();
        // seeking stays true until release, so the activity can tell a drag is under way.
        activity.seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.seeking = false;
        // Uses seekProgress, the last value the user dragged to, rather than rereading the bar.
        float position = activity.duration * ((float) activity.seekProgress / seekBar.getMax());
        // No seek is sent while the duration is 0 or less.
        if (activity.duration > 0) {
            activity.seekTo(position);
        }
    }
}

/*
 * Runnable that sets the activity's progress bar to a fixed value, skipping the update while the
 * bar is null.
 */
package com.qualanor.airbuddy;

class UploadLogProgressUpdater implements Runnable {
    final UploadLogActivity activity;
    final int progress;
    UploadLogProgressUpdater(UploadLogActivity activity, int progress) {
        this.activity = activity;
        this.progress = progress;
    }
    public void run() {
        if (activity.progressBar != null) {
            activity.progressBar.setProgress(progress);
        }
    }
};

/*
 * Runnable that shows a fixed status text in the activity's upload status view, doing nothing
 * while that view is null.
 */
package com.qualanor.airbuddy;

class UploadLogTextUpdater implements Runnable {
    final UploadLogActivity activity;
    final String text;
    UploadLogTextUpdater(UploadLogActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }
    public void run() {
        if (activity.uploadStatusView != null) {
            activity.uploadStatusView.setText(text);
        }
    }
};

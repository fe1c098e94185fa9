/*
 * Loads the launcher app list off the UI thread behind a progress dialog, then builds and shows
 * the app picker on the activity. onPreExecute shows the dialog and the background step calls the
 * activity's loader, always returning null. A normal finish and a cancellation both go through
 * onLoadFinished, which dismisses the dialog and clears the activity's loadTask reference.
 */
package com.qualanor.airbuddy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

class AppsListLoadTask extends AsyncTask<String, Void, String> {
    final SendFromOtherAppsActivity activity;
    ProgressDialog progressDialog = null;

    AppsListLoadTask(SendFromOtherAppsActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        showProgress();
    }

    @Override
    protected String doInBackground(String... params) {
        return refreshAppsList(params);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        onProgress(values);
    }

    @Override
    protected void onPostExecute(String path) {
        onLoadFinished(path);
    }

    @Override
    protected void onCancelled(String path) {
        onLoadFinished(path);
    }

    protected String refreshAppsList(String... params) {
        activity.loadLauncherApps(false);
        return null;
    }

    protected void onProgress(Void... progress) {}

    /**
     * Shared by onPostExecute and onCancelled, so the dialog is dismissed in both cases. The
     * picker is built and shown only when not cancelled, and loadTask is cleared either way.
     */
    protected void onLoadFinished(String path) {
        dismissProgress();

        // Cancellation is checked again before each step rather than once, so a cancel between
        // building and showing skips the show.
        if (!isCancelled()) {
            activity.buildAppDialog();
        }

        if (!isCancelled()) {
            activity.showAppDialog();
        }

        activity.loadTask = null;
    }

    void showProgress() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.loading_apps_list_please_wait));
        progressDialog.show();
    }

    /**
     * Can be called more than once: after the first call the field is null and later calls do
     * nothing.
     */
    void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = null;
        }
    }
}

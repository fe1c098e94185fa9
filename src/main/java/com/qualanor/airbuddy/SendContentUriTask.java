/*
 * Resolves a content Uri to a path in the background, then closes the sending activity. A progress
 * dialog is shown unless the activity is in silent mode. A non-null result is shown as a long
 * toast, and the activity always finishes through finishWithRemote(false), whatever the result.
 */
package com.qualanor.airbuddy;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.lang.ref.WeakReference;

class SendContentUriTask extends AsyncTask<Uri, Void, String> {
    final SendContentActivity activity;
    /**
     * Checked in showResult: when it has been cleared, the dismiss and the toast are skipped,
     * while the strong activity field is still used to finish.
     */
    private final WeakReference<SendContentActivity> activityRef;
    private ProgressDialog progressDialog;
    
    public SendContentUriTask(SendContentActivity activity, SendContentActivity activityRef) {
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        this.activityRef = new WeakReference<SendContentActivity>(activityRef);
    }
    
    @Override
    protected void onPreExecute() {
        if (!activity.silentMode) {
            progressDialog.setMessage(activity.getString(R.string.processing_please_wait));
            progressDialog.show();
        }
    }
    
    @Override
    protected String doInBackground(Uri... params) {
        return processUri(params);
    }
    
    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }
    
    protected String processUri(Uri... params) {
        // Only the first Uri is used; a call with no parameters throws.
        return activity.resolveContentPath(params[0]);
    }
    
    protected void showResult(String url) {
        SendContentActivity activity = activityRef.get();
        
        if (!this.activity.silentMode && activity != null && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (url != null && activity != null) {
            Toast.makeText(this.activity.context, url, Toast.LENGTH_LONG).show();    
        }
        
        this.activity.finishWithRemote(false);
    }
}

/*
 * Checks a URL in the background for a playable video address, hands that address to the activity,
 * then finishes the activity. On success the activity's contentUrl is cleared and it finishes with
 * finishWithRemote(true). On a null result a not-found toast is shown and it finishes with false.
 * The progress dialog follows the activity's silent mode.
 */
package com.qualanor.airbuddy;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.lang.ref.WeakReference;

class SendContentUrlTask extends AsyncTask<String, Void, String> {
    final SendContentActivity activity;
    private final WeakReference<SendContentActivity> activityRef;
    private ProgressDialog progressDialog;

    /**
     * When true, the found address goes to queueUrl, otherwise to playUrl.
     */
    boolean playNow = false;

    public SendContentUrlTask(SendContentActivity activity, SendContentActivity activityRef, boolean playNow) {
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        this.activityRef = new WeakReference<SendContentActivity>(activityRef);
        this.playNow = playNow;
    }
    
    @Override
    protected void onPreExecute() {
        if (!activity.silentMode) {
            progressDialog.setMessage(activity.getString(R.string.processing_please_wait));
            progressDialog.show();
        }
    }
    
    @Override
    protected String doInBackground(String... params) {
        return fetchVideoUrl(params);
    }
    
    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }
    
    /**
     * Runs on the background thread, so queueUrl or playUrl are called off the UI thread with the
     * activity's current playbackPosition. Only the first parameter is checked.
     */
    protected String fetchVideoUrl(String... params) {
        MediaUrlChecker mediaUrlChecker = new MediaUrlChecker();
        String videoUrl = mediaUrlChecker.check(params[0]);

        if (videoUrl != null) {
            if (playNow) {
                activity.queueUrl(videoUrl, activity.playbackPosition);    
            } else {
                activity.playUrl(videoUrl, activity.playbackPosition);
            }
        
            activity.contentUrl = null;
        }
        
        return videoUrl;
    }
    
    protected void showResult(String url) {
        SendContentActivity activity = activityRef.get();
        
        if (!this.activity.silentMode && activity != null && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        
        // The toast needs the weak reference to still be set, but finishWithRemote runs regardless
        // through the strong field.
        if (url == null) {
            if (activity != null) {
                Toast.makeText(this.activity.context, this.activity.getString(R.string.yt_video_url_not_found), Toast.LENGTH_LONG).show();    
            }

            this.activity.finishWithRemote(false);    
        } else {
            this.activity.finishWithRemote(true);
        }
    }
}

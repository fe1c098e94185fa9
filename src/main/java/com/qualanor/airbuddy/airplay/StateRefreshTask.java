/*
 * AsyncTask base with two hooks for subclasses to override. doInBackground ignores its params and
 * calls buildResult, and onPostExecute casts the result to String for handleResult.
 */
package com.qualanor.airbuddy.airplay;

import android.os.AsyncTask;

/**
 * buildResult runs in the background and its result is handed to handleResult on the UI thread. By
 * default it aborts the connection and returns an empty string.
 */
public class StateRefreshTask extends AsyncTask {

    final AirPlayManager owner;

    public StateRefreshTask(AirPlayManager owner) {
        this.owner = owner;
    }

    // override these methods
    protected String buildResult(Void... voids){owner.abort(); return ""; }
    /**
     * Empty by default, so without an override the result is discarded.
     */
    protected void handleResult(String s){}

    @Override
    protected Object doInBackground(Object[] params) {
        return buildResult();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}

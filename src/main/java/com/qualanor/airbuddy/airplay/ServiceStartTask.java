package com.qualanor.airbuddy.airplay;

import android.os.AsyncTask;

/**
 * Starts the RTSP server, then registers the connectivity receiver.
 */
class ServiceStartTask extends AsyncTask<String, Void, String>  {

    final AirPlayService service;

    ServiceStartTask(AirPlayService service) {
        this.service = service;
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(String result) {

        onStartComplete(result);
    }

    protected void onProgressUpdate(Void... values) {
        onStartProgress(values);
    }

    protected void onStartComplete(String result) {
        // onPostExecute runs on the UI thread, so the receiver is registered only after
        // startRtspServer has returned on the background thread.
        service.registerConnectivityReceiver();
    }

    protected void onStartProgress(Void... values) {

    }

    @Override
    protected String doInBackground(String... strings) {
        return startService(strings);
    }

    protected String startService(String[] strings) {

        // Unlike the restart and shutdown tasks, this does not take AirPlayService.lock. It runs after
        // an earlier instance's shutdown on the same queue, so the -1 that shutdown set is cleared.
        service.setStatus(0);
        service.startRtspServer();

        return null;
    }

}

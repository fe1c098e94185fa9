/*
 * AsyncTask that stops AirPlayService discovery and its RTSP server off the main thread, then sets
 * status -1. onPostExecute and onProgressUpdate forward to empty hooks.
 */
package com.qualanor.airbuddy.airplay;

import android.os.AsyncTask;

/**
 * Stops discovery and the RTSP server, then sets the status to -1.
 */
class ServiceShutdownTask extends AsyncTask<String, Void, String>  {

    final AirPlayService service;

    ServiceShutdownTask(AirPlayService service) {
        this.service = service;
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(String result) {

        onShutdown(result);
    }

    protected void onProgressUpdate(Void... values) {
        onShutdownProgress(values);
    }

    protected void onShutdown(String result) {
    
    }

    protected void onShutdownProgress(Void... values) {

    }

    @Override
    protected String doInBackground(String... strings) {
        return shutdownService(strings);
    }

    protected String shutdownService(String[] strings) {

        // The lock keeps the two stops and the status change from interleaving with other code
        // that holds AirPlayService.lock. Status -1 is set only after both stops have returned.
        synchronized (AirPlayService.lock) {
            service.stopDiscovery();
            service.stopRtspServer();

            service.setStatus(-1);
        }
        return null;
    }
}

/*
 * Restarts mDNS discovery on a background thread. doInBackground calls restartDiscovery, while
 * onPostExecute and onProgressUpdate forward to the empty hooks onRestarted and onRestartProgress;
 * the string arguments are never read.
 */
package com.qualanor.airbuddy.airplay;

import android.os.AsyncTask;

/**
 * Background task whose work stops discovery and then starts it again under AirPlayService.lock,
 * so afterwards discovery is running. The task's result is always null.
 */
class DiscoveryRestartTask extends AsyncTask<String, Void, String>  {

    final AirPlayService service;
    DiscoveryRestartTask(AirPlayService service) {
        this.service = service;
    }

    protected void onPreExecute() {
    }


    protected void onPostExecute(String result) {
        onRestarted(result);
    }

    protected void onProgressUpdate(Void... values) {
        onRestartProgress(values);
    }

    protected void onRestarted(String result) {
    
    }

    protected void onRestartProgress(Void... values) {

    }

    @Override
    protected String doInBackground(String... strings) {
        return restartDiscovery(strings);
    }

    protected String restartDiscovery(String[] strings) {

        String result = null;
        // Other code that synchronizes on AirPlayService.lock cannot run between the stop and the
        // start.
        synchronized (AirPlayService.lock) {

            // Start comes last, so discovery is running when the lock is released.
            service.stopDiscovery();
            service.startDiscovery();
        }

        return result;
    }
}

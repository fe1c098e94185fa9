package com.qualanor.airbuddy.airplay;

import android.os.AsyncTask;

/**
 * Background task whose work stops discovery and then starts it again under AirPlayService.lock,
 * so afterwards discovery is running. The task's result is always null.
 */
class ServiceStopTask extends AsyncTask<String, Void, String>  {

    final AirPlayService service;
    ServiceStopTask(AirPlayService service) {
        this.service = service;
    }

    protected void onPreExecute() {
    }


    protected void onPostExecute(String result) {
        onStopped(result);
    }

    protected void onProgressUpdate(Void... values) {
        onStopProgress(values);
    }

    protected void onStopped(String result) {
    
    }

    protected void onStopProgress(Void... values) {

    }

    @Override
    protected String doInBackground(String... strings) {
        return stopService(strings);
    }

    protected String stopService(String[] strings) {

        String result = null;
        synchronized (AirPlayService.lock) {

            service.stopDiscovery();
            service.startDiscovery();
        }

        return result;
    }
}

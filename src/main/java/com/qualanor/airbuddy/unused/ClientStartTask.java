package com.qualanor.airbuddy.unused;

import android.os.AsyncTask;

/**
 * Runs AirPlayClientService.connect on a worker thread. The params are ignored and the result is
 * always null.
 */
class ClientStartTask extends AsyncTask<String, Void, String> {

	final AirPlayClientService service;
	
	ClientStartTask(AirPlayClientService service)
	{
		this.service = service;
	}
    @Override
    protected void onPreExecute() {
    }
	
	@Override
    protected String doInBackground(String... params) {
	    return connectInBackground(params);
	}
    /**
     * Runs on the worker thread and connects the service.
     */
    protected String connectInBackground(String... params) {
    	service.connect();
        return null;
    }

	@Override
	protected void onProgressUpdate(Void... values) {
        onProgress(values);
    }

    protected void onProgress(Void... values) {

    }

    @Override
    protected void onPostExecute(String result) {
        onResult(result);
    }

    /**
     * Runs on the UI thread with the result from doInBackground().
     */
    protected void onResult(String result) {

    }
}

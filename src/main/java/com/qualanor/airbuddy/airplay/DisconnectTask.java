/*
 * Raw AsyncTask that disconnects an AirPlayDiscovery off the UI thread. The untyped AsyncTask
 * callbacks forward to the typed hooks runInBackground, onResult and onProgress, and only
 * runInBackground does any work.
 */
package com.qualanor.airbuddy.airplay;

import android.os.AsyncTask;

class DisconnectTask extends AsyncTask {

  final AirPlayDiscovery owner;

  DisconnectTask(AirPlayDiscovery airplaydiscovery) {
    super();
    owner = airplaydiscovery;
  }

  /**
   * Only disconnects the owner. The result is always null.
   */
  protected String runInBackground(String... params) {
    owner.disconnect();
    return null;
  }

  protected void onPreExecute() {
  }

  protected void onProgress(Void... values) {
  }

  protected void onResult(String result) {
  }

  /**
   * The params are not used.
   */
  protected Object doInBackground(Object[] params) {
    // Called with no arguments, so runInBackground receives an empty array.
    return runInBackground();
  }

  protected void onPostExecute(Object result) {
    // result is always null, which casts to String without error.
    onResult((String) result);
  }

  protected void onProgressUpdate(Object[] values) {
    onProgress((Void[]) values);
    }
}

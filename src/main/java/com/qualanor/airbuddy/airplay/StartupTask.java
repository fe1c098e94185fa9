package com.qualanor.airbuddy.airplay;

import android.os.AsyncTask;

class StartupTask extends AsyncTask {

  final AirPlayDiscovery owner;

  StartupTask(AirPlayDiscovery airplaydiscovery) {
    super();
    owner = airplaydiscovery;
  }

  /**
   * Only disconnects the owner. The result is always null.
   */
  protected String runInBackground(String... astring) {
    owner.disconnect();
    return null;
  }

  protected void onPreExecute() {
  }

  protected void onProgress(Void... avoid) {
  }

  protected void onResult(String s) {
  }

  /**
   * The params are not used.
   */
  protected Object doInBackground(Object[] aobj) {
    return runInBackground();
  }

  protected void onPostExecute(Object obj) {
    onResult((String) obj);
  }

  protected void onProgressUpdate(Object[] aobj) {
    onProgress((Void[]) aobj);
    }
}

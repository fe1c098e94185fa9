/*
 * Reconnects an AirPlayDiscovery off the UI thread. Before the work starts, the owner's device
 * listener is reset on the UI thread, then the background step clears the error code, disconnects
 * and connects again.
 */
package com.qualanor.airbuddy.airplay;

import android.content.Context;
import android.os.AsyncTask;

class ConnectTask extends AsyncTask {
  private Context context;
  final AirPlayDiscovery owner;
  
  public ConnectTask(AirPlayDiscovery airplaydiscovery, Context context) {
    super();
    this.context = null;
    owner = airplaydiscovery;
    this.context = context;
  }
  
  protected String connectInBackground(String... params) {
	// Cleared first so that any code set during this connect belongs to this attempt.
	owner.errorCode = 0;
    owner.disconnect();
    owner.connect(context);
    return null;
  }
  
  protected void onPreExecute() {
    if (owner.deviceListener != null) {
    	owner.deviceListener.reset();
    }
  }
  
  protected void onProgress(Void... values) {}
  
  protected void onResult(String result) {}
  
  /**
   * The params are not used, and the result is passed on as a String.
   */
  protected Object doInBackground(Object[] params) {
    return connectInBackground();
  }
  
  protected void onPostExecute(Object result) {
    // connectInBackground always returns null, so onResult always receives null.
    onResult((String) result);
  }
  
  protected void onProgressUpdate(Object[] values) {
    onProgress((Void[]) values);
    }
}

package com.qualanor.airbuddy.airplay;

import android.content.Context;
import android.os.AsyncTask;

class ConnectTask extends AsyncTask {
  private Context context;
  final AirPlayDiscovery owner;
  
  public ConnectTask(AirPlayDiscovery airplaydiscovery, Context context1) {
    super();
    context = null;
    owner = airplaydiscovery;
    context = context1;
  }
  
  /**
   * Clears the owner's error code and disconnects before connecting, so every connect starts from
   * a disconnected owner.
   */
  protected String connectInBackground(String... astring) {
	owner.errorCode = 0;
    owner.disconnect();
    owner.connect(context);
    return null;
  }
  
  /**
   * Runs on the UI thread before the background work. The listener is optional.
   */
  protected void onPreExecute() {
    if (owner.deviceListener != null) {
    	owner.deviceListener.reset();
    }
  }
  
  protected void onProgress(Void... avoid) {}
  
  protected void onResult(String s) {}
  
  /**
   * The params are not used, and the result is passed on as a String.
   */
  protected Object doInBackground(Object[] aobj) {
    return connectInBackground();
  }
  
  protected void onPostExecute(Object obj) {
    onResult((String) obj);
  }
  
  protected void onProgressUpdate(Object[] aobj) {
    onProgress((Void[]) aobj);
    }
}

/*
 * Keeps a session alive from a background thread by calling requestAsset with no arguments every
 * interval seconds until the task is cancelled.
 */
package com.qualanor.airbuddy.airplay;

import android.os.AsyncTask;

class KeepAliveTask extends AsyncTask {
    private int intervalMillis;
    final AirPlaySession session;
    
    KeepAliveTask(final AirPlaySession session_, int interval) {
    	intervalMillis = 5000;
        session = session_;
        // Seconds become milliseconds, so 30 becomes 30000, and the 5000 set above never survives.
        intervalMillis = interval * 1000;
    }
    
    protected Void keepAliveInBackground(String... asUrls) {
        while (true) {
            try {
                if (!isCancelled()) {
                    session.requestAsset(null, null);
                    // A negative interval sends a single request and then ends the loop.
                    if (intervalMillis >= 0) {
                        Thread.sleep(intervalMillis);
                        continue;
                    }
                }
            }
            catch (InterruptedException ie) {
                ie.printStackTrace();
                // AsyncTask.cancel(true) interrupts the sleep, and the loop then sees isCancelled
                // and exits.
                continue;
            }
            break;
        }
        return null;
    }
    
    protected Object doInBackground(Object[] asUrls) {
        return keepAliveInBackground((String[])asUrls);
    }
}

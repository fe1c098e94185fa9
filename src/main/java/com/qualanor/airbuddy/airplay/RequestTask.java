/*
 * Runs one AirPlayRequest per execution. doInBackground hands the request to processItems on a
 * worker thread, which sends it under owner.lock and writes the outcome into request.code.
 * onPostExecute then passes the same request object to publishItem and on to
 * owner.onRequestFinished, so the code field is the state carried from the worker to the UI side.
 */
package com.qualanor.airbuddy.airplay;

import android.os.AsyncTask;

public class RequestTask extends AsyncTask {
    final AirPlayManager owner;

    public RequestTask(AirPlayManager owner) {
        this.owner = owner;
    }

    /**
     * Only items[0] is processed, and an empty array throws. Holding owner.lock lets only one request
     * at a time be sent.
     */
    protected AirPlayRequest processItems(Object... items) {
        Integer result;
        synchronized (owner.lock) {
            AirPlayRequest request = (AirPlayRequest) items[0];
            // The request leaves the pending list whether or not it is then sent.
            owner.removePendingRequest(request);
            result = request.code;
            // A nonzero code left by clearPendingRequests skips sending and counts as a failure.
            if (result == 0) {
                try {
                    result = owner.sendRequest(request);
                } catch (Exception e) {
                    // Any exception from sendRequest is recorded as code -1.
                    result = -1;
                }
            }
            request.code = result;
            // Any nonzero code clears the owner's pending requests: a code returned by
            // sendRequest, the -1 from an exception, or one already set before this task ran.
            if (result != 0) {
                // A failed photo request also reports the failed send.
                if (request.type == AirPlayManager.CMD_PHOTO_SEND)
                    owner.sendPhotoBroadcast(false);
                owner.clearPendingRequests();
            }
        }

        return (AirPlayRequest) items[0];

    }

    /**
     * Runs on the UI thread for both successful and failed requests.
     */
    protected void publishItem(AirPlayRequest item) {
        owner.onRequestFinished(item);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return processItems(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        publishItem((AirPlayRequest) result);
    }

}

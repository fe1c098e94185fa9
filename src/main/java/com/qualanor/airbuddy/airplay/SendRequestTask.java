package com.qualanor.airbuddy.airplay;

import android.os.AsyncTask;

class SendRequestTask extends AsyncTask {
	private String payload = null;
    final AirPlaySession session;
    
    /**
     * Only the first URL is used. Without a payload a plain request is sent; otherwise the payload
     * is sent as an event.
     */
    protected Void sendInBackground(String... asUrls) {
        if (payload == null) {
            session.sendVideoEvent(asUrls[0]);
        }
        else {
            session.sendEvent(asUrls[0], payload);
        }
        return null;
    }
    
    SendRequestTask(final AirPlaySession session_, String payload_) {
        session = session_;
        payload = payload_;
    }
    
    protected Object doInBackground(Object[] asUrls) {
        return sendInBackground((String[])asUrls);
    }
}

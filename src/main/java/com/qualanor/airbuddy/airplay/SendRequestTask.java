package com.qualanor.airbuddy.airplay;

import android.os.AsyncTask;

class SendRequestTask extends AsyncTask {
	private String category = null;
    final AirPlaySession session;
    
    /**
     * Only the first state is used. Without a category a plain request is sent; otherwise the
     * category is sent as an event.
     */
    protected Void sendInBackground(String... states) {
        if (category == null) {
            session.sendVideoEvent(states[0]);
        }
        else {
            session.sendEvent(states[0], category);
        }
        return null;
    }
    
    SendRequestTask(final AirPlaySession session_, String category_) {
        session = session_;
        category = category_;
    }
    
    protected Object doInBackground(Object[] states) {
        return sendInBackground((String[])states);
    }
}

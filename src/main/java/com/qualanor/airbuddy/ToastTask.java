/*
 * Shows a long toast built from the string passed to execute. The background step only stores the
 * first argument in message and returns it, and the UI-thread post-execute step displays that text
 * through the application context.
 */
package com.qualanor.airbuddy;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

class ToastTask extends AsyncTask<String, Object, String> {
	String message;
	Context context;
    @Override
    protected String doInBackground(String... params) {
        return saveMessage(params);
    }
    @Override
    protected void onPostExecute(String result) {
    	showToast(result);
    }

	ToastTask(Context context) {
		this.context = context;
	}
    protected String saveMessage(String... params) {
    	// An empty argument list makes params[0] throw.
    	message = params[0];
    	return message;
    }
    protected void showToast(String result) {
    	Toast.makeText(context.getApplicationContext(), result, Toast.LENGTH_LONG).show();
    }
}

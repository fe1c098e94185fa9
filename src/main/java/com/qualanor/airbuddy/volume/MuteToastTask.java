/*
 * Shows a short toast from the first string argument: doInBackground only stores and returns it,
 * and onPostExecute displays it on the UI thread through the controller's application context.
 */
package com.qualanor.airbuddy.volume;

import android.os.AsyncTask;
import android.widget.Toast;

class MuteToastTask extends AsyncTask<String, Void, String> {
	String			message;
	final VolumeController	controller;

	MuteToastTask(VolumeController controller_) {
		controller = controller_;
	}

	@Override
	protected String doInBackground(String... params) {
		return storeMessage(params);
	}

	@Override
	protected void onPostExecute(String result) {
		showToast(result);
	}

	protected String storeMessage(String... params) {
		// Needs at least one argument.
		message = params[0];
		return message;
	}

	protected void showToast(String result) {
		Toast.makeText(controller.context.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
	}
}

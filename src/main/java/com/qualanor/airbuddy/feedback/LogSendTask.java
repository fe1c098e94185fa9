/*
 * Runs FeedbackSender.sendLogs on an AsyncTask worker thread, so the listener's onUploadStart,
 * onProgress and onComplete callbacks arrive on that worker thread rather than the UI thread.
 */
package com.qualanor.airbuddy.feedback;

import android.os.AsyncTask;

final class LogSendTask extends AsyncTask<Void, Void, Void>
{
	final String logFilePath;
	final ProgressListener listener;
	final boolean deleteAfterSend;
	
	LogSendTask(String logFilePath, ProgressListener listener, boolean deleteAfterSend)
	{
		this.logFilePath = logFilePath;
		this.listener = listener;
		this.deleteAfterSend = deleteAfterSend;
	}
	
	@Override
	protected Void doInBackground(Void... args)
	{
		FeedbackSender.sendLogs(logFilePath, listener, deleteAfterSend);
		return null;
	}
}

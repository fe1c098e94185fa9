package com.qualanor.airbuddy.feedback;

import android.os.AsyncTask;

final class LogSendTask extends AsyncTask<Void, Void, Void>
{
	final String url;
	final ProgressListener listener;
	final boolean deleteAfterSend;
	
	/**
	 * Despite its name, url holds the log file path, which is passed to sendLogs.
	 */
	LogSendTask(String url, ProgressListener listener, boolean deleteAfterSend)
	{
		this.url = url;
		this.listener = listener;
		this.deleteAfterSend = deleteAfterSend;
	}
	
	@Override
	protected Void doInBackground(Void... args)
	{
		FeedbackSender.sendLogs(url, listener, deleteAfterSend);
		return null;
	}
}

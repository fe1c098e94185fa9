/*
 * Carries a feedback form's four text values to an AsyncTask worker thread, where doInBackground
 * passes them to FeedbackSender.sendFeedbackForm; the outcome is not returned to the caller.
 */
package com.qualanor.airbuddy.feedback;

import android.os.AsyncTask;

final class FeedbackSendTask extends AsyncTask<Void, Void, Void>
{
	final String username;
	final String email;
	final String subject;
	final String description;
	
	FeedbackSendTask(String username, String email, String subject, String description)
	{
		this.username = username;
		this.email = email;
		this.subject = subject;
		this.description = description;
	}
	
	@Override
	protected Void doInBackground(Void... args)
	{
		FeedbackSender.sendFeedbackForm(username, email, subject, description);
		return null;
	}
}

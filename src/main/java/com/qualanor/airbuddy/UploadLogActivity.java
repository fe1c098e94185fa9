/*
 * Uploads the debug log file and shows its progress. onCreate binds the progress bar and status
 * text, then starts an asynchronous send with this activity as the ProgressListener. The callbacks
 * pass their values to setStatusText and setProgressValue, which post runnables through
 * runOnUiThread so the views change on the UI thread.
 */
package com.qualanor.airbuddy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualanor.airbuddy.feedback.FeedbackSender;
import com.qualanor.airbuddy.feedback.ProgressListener;
import com.qualanor.airbuddy.log.DebugLog;

public class UploadLogActivity extends AppCompatActivity implements ProgressListener {

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		 setContentView(R.layout.activity_upload_log);
		 
		 bindViews();
	 }

	 ProgressBar progressBar;
	 TextView uploadStatusView;
	 
	 private void bindViews()
	 {
			progressBar = (ProgressBar)findViewById(R.id.ProgressBar);
			uploadStatusView = (TextView)findViewById(R.id.upload_status);
			
			startUpload();		 
	 }


	 void startUpload()
	 {
		 // Asks the sender to include device information with the logs.
		 final boolean addDeviceInfo = true;
		 FeedbackSender.sendLogsAsync(DebugLog.getLogPath(), UploadLogActivity.this, addDeviceInfo);
	 }

	 @Override
	 public void onProgress(int percent) 
	 {
		 if(progressBar != null)
		 {
			 setProgressValue(percent);
		 }
	 }

	 @Override
	 public void onUploadStart() 
	 {
		 if(uploadStatusView != null)
		 {
			 setStatusText(getString(R.string.uploading_log_in_progress));
		 }
	 }

	 @Override
	 public void onComplete(int result) 
	 {
		 if(uploadStatusView != null)
		 {
			 String message;
			 // Result 0 reports success; any other code is appended to the failure text, so result
			 // 3 gives the failure message followed by ' (3)'.
			 if(result == 0)
			 {
				 message = getString(R.string.uploading_log_complete);
			 }
			 else
			 {
				 message = getString(R.string.uploading_log_failed);
				 message += " (" + result + ")";
			 }
			 
			 setStatusText(message);
			 
		 }
	 }
	 
		 
	public void setStatusText(String text)
	{
		runOnUiThread(new UploadLogTextUpdater(this, text));		
	}

	public void setProgressValue(int progress)
	{
		runOnUiThread(new UploadLogProgressUpdater(this, progress));	
	}
	

}

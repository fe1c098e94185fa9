/*
 * Callbacks for an upload: its start, its percentage progress and a final result code.
 */
package com.qualanor.airbuddy.feedback;

public interface ProgressListener
{
	void onUploadStart();
	void onProgress(int percentage);
	void onComplete(int result);
}

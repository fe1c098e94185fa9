/*
 * Posted with a delay by scheduleTimeout; when it fires it ends the activity's refresh through
 * onRefreshDone.
 */
package com.qualanor.airbuddy.unused;

class TimeoutRunnable implements Runnable {

	final DeviceSelectActivity activity;
	
	TimeoutRunnable(DeviceSelectActivity activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.onRefreshDone();		
	}

}

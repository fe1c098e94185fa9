/*
 * Click handler for the refresh button, bound in bindViews, that starts a new scan through the
 * activity's requestRefresh.
 */
package com.qualanor.airbuddy.unused;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
	
	final DeviceSelectActivity activity;   
	RefreshClickListener(DeviceSelectActivity activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {              	
	    activity.requestRefresh();
    }	

}

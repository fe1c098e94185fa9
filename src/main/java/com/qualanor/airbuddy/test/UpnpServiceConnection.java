/*
 * Keeps a reference to the UpnpTestActivity that creates it and receives service connect and
 * disconnect callbacks, neither of which changes any state.
 */
package com.qualanor.airbuddy.test;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class UpnpServiceConnection implements ServiceConnection {

	final UpnpTestActivity activity;	
	
	UpnpServiceConnection(UpnpTestActivity activity) 
	{
		this.activity = activity;
	}


	@Override
	public void onServiceConnected(ComponentName className, IBinder service) 
	{
		
	}
	
    @Override
	public void onServiceDisconnected(ComponentName name) { 
    	
    }

}

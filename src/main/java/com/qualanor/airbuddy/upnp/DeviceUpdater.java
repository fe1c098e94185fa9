package com.qualanor.airbuddy.upnp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualanor.airbuddy.AirBuddyApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class is responsible for keeping the devices in an updated state.
 * 
 * Devices matching the device name filter (by default windows ones) are removed.
 * 
 * The media type of a content is guessed with a HEAD request:
 * 		image is not valid (0)
 * 		video is 1
 * 		audio is 2
 *
 */
public class DeviceUpdater {

	Context context;
	AirBuddyApp app;
		
	String name = "";
		
	public DeviceUpdater(AirBuddyApp app, Context context){
		this.app = app;
		this.context = context;
		
	}

	/**
	 * Removes the device matching the current device name filter, if any.
	 * 
	 * @param context
	 */
	public void applyDeviceNameFilter(Context context){
		removeDevice(readDeviceNameFilter(context));
	}
	
		
	/*
	 * Looks for the first device whose name contains the given text, ignoring case.
	 */
	UpnpDevice findDevice(DeviceRegistry registry, String name){
		UpnpDevice device = null;
		int deviceNum = registry.getDeviceCount();
		for( int i=0; i< deviceNum; i++){
			device = registry.getDevice(i);
			if( device.getName().toLowerCase().contains(name.toLowerCase())){
				break;
			}
			// Reset each round so that finishing the loop without a match returns null, not the
			// last device.
			device = null;
		}
		return device;
	}
	
	/*
	 * The main update procedure...
	 */
	void updateDevice(String name, String uriAlias, int probe){
	
		DeviceRegistry registry = app.getUpnp(context);
		UpnpDevice toBeUpdated = findDevice(registry, name);
		if( toBeUpdated != null){
			registry.update(toBeUpdated, uriAlias, probe);
		}
	}
	

	/**
	 * A probe of -1 sends the lookup to a ProbeTask; any other value updates at once on the
	 * calling thread. In that direct path deviceName is the text the device is looked up by and
	 * contentName is the alias.
	 */
	public void refreshDevice(String contentName, String prev, String deviceName, int probe) {
		// -1: the media type is unknown and has to be probed
		if(probe==-1){
			//this must be done in background otherwise we
			//may risk a NETWORK_ON_MAIN_THREAD exception.
			new ProbeTask(this).execute(new String[]{contentName, deviceName});
		} else {
			updateDevice(deviceName, contentName, probe);
		}		
	}

	/**
	 * Only the first matching device is removed per call; further matches stay.
	 */
	void removeDevice(String nameFilter){
		DeviceRegistry registry = app.getUpnp(context);
		UpnpDevice toBeRemoved = findDevice(registry, nameFilter );
		if(toBeRemoved != null){
			registry.remove(toBeRemoved);
		}
	}
	
	/**
	 * Returns 0 when the URL is malformed, the connection fails, no content type comes back, or
	 * the type is not video or audio. Matching uses contains, so "video/mp4; charset=x" still
	 * gives 1.
	 */
	int probeMediaType( String uri){
		
		try {
			/*
			 * A simple connect and HEAD will probably do the conditional trick here!
			 */
			URL url = new URL(uri);
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection)url.openConnection();
				// HEAD fetches only the headers, which is enough to read the content type.
				conn.setRequestMethod("HEAD");
		        conn.connect();
			} catch (IOException ex) {
				ex.printStackTrace();
				if ( conn != null)
					conn.disconnect();
				return 0;
			}
		        
	        String mime = conn.getContentType();
	        conn.disconnect();
	        if(mime!=null){
				// Image is checked first and maps to 0, the same as undefined.
				if(mime.contains("image/")){
					return 0;
				} else {
					if(mime.contains("video/")){
						return 1;
					} else {
						if(mime.contains("audio/")){
							return 2;
						}
					}
				}
	        }
		} catch (MalformedURLException exp){
			exp.printStackTrace();
		}
		//fall to undefined
		return 0;
	}

	String readDeviceNameFilter(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// "windows" applies whenever the key has never been set.
		return prefs.getString("device_name_filter", "windows");
	}
	
	String resolveUrl(String contentName){
		// The type is unknown until probed: the server's own type for unknown content (a null one it can't store).
		return app.mediaServer.buildUrl(contentName, "application/octet-stream");
	}
	
}

/*
 * Runs a media-type probe off the calling thread. It resolves the content URL, gets its type with
 * a HEAD request and updates the named device.
 */
package com.qualanor.airbuddy.upnp;

import android.os.AsyncTask;

class ProbeTask extends AsyncTask {

	final DeviceUpdater owner;
	
	ProbeTask( DeviceUpdater owner){
		this.owner = owner;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return probe((String[]) params);
	}

	protected String probe(String... params) {
		String url = owner.resolveUrl(params[0]);
		if(url != null){
			owner.updateDevice(params[1], url, owner.probeMediaType(url));
		}
				
		return null;
	}
			

}

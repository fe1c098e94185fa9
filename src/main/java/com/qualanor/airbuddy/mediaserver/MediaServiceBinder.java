/*
 * Binder handed out by MediaService.onBind; it keeps the service, but runCommand does nothing.
 */
package com.qualanor.airbuddy.mediaserver;

import com.qualanor.airbuddy.MediaServiceStub;

class MediaServiceBinder extends MediaServiceStub {

	final MediaService	service;

	MediaServiceBinder(MediaService service_) {
		service = service_;
	}

	@Override
	public void runCommand() {
	}
}

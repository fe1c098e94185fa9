/*
 * Runnable that MediaService posts to rerun stopIfIdle after its delay.
 */
package com.qualanor.airbuddy.mediaserver;

class ServiceStopTask implements Runnable {
	final MediaService	service;

	ServiceStopTask(MediaService service_) {
		service = service_;
	}

	@Override
	public void run() {
		service.stopIfIdle();
	}

}

package com.qualanor.airbuddy.unused;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Registered with dnsClient for the AirPlay type. Only serviceResolved reacts, by asking the service to list
 * services.
 */
class AirPlayClientListener implements ServiceListener {

	final AirPlayClientService service;

	AirPlayClientListener(AirPlayClientService service)
	{
		this.service = service;
		
	}
	@Override
	public void serviceAdded(ServiceEvent event) 
    {
        
    }

	@Override
	public void serviceRemoved(ServiceEvent event) 
	{
		
	}

	@Override
	public void serviceResolved(ServiceEvent event) 
	{
		service.listServices();
	}

}

package com.qualanor.airbuddy.unused;

import com.qualanor.a.a.a.k;
import com.qualanor.a.a.a.n;

/**
 * Registered with dnsClient for the AirPlay type. Only c reacts, by asking the service to list
 * services.
 */
class AirPlayClientListener implements n {

	final AirPlayClientService service;

	AirPlayClientListener(AirPlayClientService service)
	{
		this.service = service;
		
	}
	@Override
	public void a(k event) 
    {
        
    }

	@Override
	public void b(k event) 
	{
		
	}

	@Override
	public void c(k event) 
	{
		service.listServices();
	}

}

/*
 * Browses multicast DNS for AirPlay services and stores the results on the application object.
 * onCreate starts a ClientStartTask that runs connect off the main thread. connect takes a Wi-Fi
 * multicast lock, binds a JmDNS instance to the local IPv4 address and registers an
 * AirPlayClientListener, whose resolve events call listServices. onDestroy calls disconnect, which
 * releases the lock, removes the listener and closes JmDNS. Failures are recorded through
 * setErrorCode as negative codes rather than thrown.
 */
package com.qualanor.airbuddy.unused;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import javax.jmdns.JmDNS;
import javax.jmdns.JmmDNS;
import javax.jmdns.impl.JmmDNSImpl;
import javax.jmdns.impl.NetworkTopologyEventImpl;
import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class AirPlayClientService extends Service {
    
    final String tag = "AirPlayClientService";
    
    JmDNS dnsClient = null;      
    JmmDNS serverHandle = null;
    AirPlayClientListener serviceListener = null;
    WifiManager.MulticastLock multicastLock;
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		startDiscovery();
	}

	void startDiscovery()
	{
        new ClientStartTask(this).execute("");		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		disconnect();
	}

	void connect() 
	{
		acquireMulticastLock();
	    NetworkUtils.getDisplayName(this);
		String ipv4 = NetworkUtils.getLocalIpAddress();
	    InetAddress  localIpv4 = null;
		// If the local address string cannot be resolved, the code is -5 and connect stops before
		// any mDNS instance exists.
		try {
			localIpv4 = InetAddress.getByName(ipv4);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			setErrorCode(-5);
			return;
		}
		serverHandle = JmmDNS.Factory.getInstance();
		// Create the mDNS instance
		try {
		    dnsClient = JmDNS.create(localIpv4, localIpv4.getHostName());
		    onConnectionChanged();
		    // Only a created instance is announced to the JmmDNS singleton as an added interface
		    // and given the listener.
		    if (dnsClient != null) {
			    ((JmmDNSImpl)serverHandle).inetAddressAdded(new NetworkTopologyEventImpl(dnsClient, localIpv4));
			    registerListener();
		    }
        } catch (UnknownHostException uhe) {
        	setErrorCode(-5);
        } catch (IOException e) {
        	setErrorCode(-4);
        } catch (NoSuchMethodError nme) {
        	// NoSuchMethodError is an Error rather than an exception, so it needs its own clause
        	// to be recorded as -3.
        	setErrorCode(-3);
        }
	}

	void disconnect()
	{
		releaseMulticastLock();
		// The JmmDNS singleton is fetched here when connect never got that far.
		if (serverHandle == null) {
			serverHandle = JmmDNS.Factory.getInstance();			
		}
        unregisterListener();
		try {
			if (dnsClient != null) {
			    dnsClient.close();				
			}
			dnsClient = null;			
			onConnectionChanged();
        } catch (IOException e) {
			e.printStackTrace();
        }
	}

	void onConnectionChanged() 
	{
       
    }

	/**
	 * Stores the error code in the application-wide error state.
	 * @param  errorCode  the error code to store
	 */
	void setErrorCode(int errorCode) 
	{
        AirBuddyApp app = (AirBuddyApp) getApplicationContext();
        AirBuddyApp.errorCount = errorCode;
	}

	private void acquireMulticastLock() {
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) 
		                  getSystemService(android.content.Context.WIFI_SERVICE);
		// The lock is created and acquired once, and calls made while it is held do nothing.
		// releaseMulticastLock nulls it, so a later connect acquires a new one.
		if (multicastLock == null) {
			multicastLock = wifi.createMulticastLock("AirPlayClient");
			if (multicastLock != null) {
			    multicastLock.setReferenceCounted(true);
			    multicastLock.acquire();
			}
		}
	}

	private void releaseMulticastLock() {
		if (multicastLock != null) {
			multicastLock.release();
			multicastLock = null;
		}
	}

    void registerListener() 
    {
    	if (serviceListener == null) {
    		serviceListener = new AirPlayClientListener(this);
    	}
       	if (dnsClient != null) {
    		dnsClient.addServiceListener("_airplay._tcp.local.", serviceListener);
    	}
    }

    void unregisterListener() 
    {
    	if (dnsClient != null) {
    		// Removal needs the same service type string that registerListener used.
    		dnsClient.removeServiceListener("_airplay._tcp.local.", serviceListener);
    	}
    	serviceListener = null;    	
    }

    void listServices()
    {
    	if (dnsClient != null) {
    	    AirBuddyApp app = (AirBuddyApp) getApplicationContext();
    	    // Replaces the app's airPlayServices with the current lookup for the service type.
    	    app.airPlayServices = dnsClient.list("_airplay._tcp.local.");
    	}
    }
}

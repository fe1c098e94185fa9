/*
 * Browses mDNS for one service type through JmDNS and turns resolved ServiceInfo records into
 * DeviceInfo objects. Found and removed devices are posted to a Handler. start and restart run a
 * ConnectTask and stop runs a DisconnectTask, each asynchronously. connect takes a Wi-Fi multicast
 * lock, creates JmDNS on the local address and registers an MdnsEventHandler for serviceType;
 * disconnect undoes those steps in reverse order. Failures in connect are recorded in errorCode
 * instead of being thrown.
 */
package com.qualanor.airbuddy.airplay;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.devices.DeviceListener;
import javax.jmdns.JmDNS;
import javax.jmdns.JmmDNS;
import javax.jmdns.ServiceInfo;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Discover Bonjour / mDNS services by type
 */
public class AirPlayDiscovery {

	JmDNS jmDns = null;
	JmmDNS resolver = null;
	WifiManager.MulticastLock multicastLock = null;
	MdnsEventHandler serviceListener = null;
    /**
     * Stays 0 unless connect fails: -5 when the local address cannot be resolved, -4 on an I/O
     * error creating JmDNS, -3 on NoSuchMethodError.
     */
    int errorCode = 0;
    Context context = null;
    volatile boolean stopped = false;
   /**
    * addListener and removeListener both use this value, so it must not change between them.
    */
   public String serviceType = "_airplay._tcp.local.";
   
   DeviceListener deviceListener = null;

    Handler handler;
	
	public AirPlayDiscovery(Context context, String flag, Handler handler, DeviceListener deviceListener) {

        this.deviceListener = deviceListener;
        this.handler = handler;
        this.context = context;
 
        
        // A null flag keeps the AirPlay type, and any flag containing "apple_mobdev2" switches the
        // type; for example "x_apple_mobdev2" selects "_apple-mobdev2._tcp.local.".
        if (flag != null) {
        	
        	if (flag.contains("apple_mobdev2")) {
            	serviceType = "_apple-mobdev2._tcp.local.";
        	} 
        	
        }
        
       }

    /**
     * Start Bonjour / mDNS discovery on a background thread.  Returns before service is started.
     */
	public void start() {
		startDiscovery(context);
	}

    /**
     * Stop Bonjour / mDNS discovery on a background thread.  Returns before service is stopped.
     */
	public void stop() {
		stopDiscovery();
	}

    /**
     * Same as start: it launches a new ConnectTask without disconnecting first.
     */
    public void restart() {
        startDiscovery(context);
    }

	void startDiscovery(Context context) {

		new ConnectTask(this, context).execute("");
	}
	
	void stopDiscovery() {
		new DisconnectTask(this).execute("");
	}

	void connect(Context context) {


        acquireMulticastLock(context);

        String ipString = NetworkUtils.getLocalIpAddress();
        InetAddress ia = null;
        String hostname = null;

        try {
            // On failure this returns early with -5, and the multicast lock taken above stays held
            // until disconnect.
            ia = InetAddress.getByName(ipString);
        } catch (UnknownHostException e) {

            e.printStackTrace();
            setErrorCode(-5);
            return;
        }

        // JmDNS uses this host name, which may come from a reverse lookup of the address.
        hostname = ia.getHostName();

		resolver = JmmDNS.Factory.getInstance();

        try {
			jmDns = JmDNS.create(ia, hostname);

			addListener();

		} catch (UnknownHostException e) {
			setErrorCode(-5);
		} catch (IOException e) {
			setErrorCode(-4);
    	} catch (NoSuchMethodError e) {
            setErrorCode(-3);
		}
	}

    public void disconnect() {

        if (resolver == null)
            resolver = JmmDNS.Factory.getInstance();

        // The listener is removed before close so the handler gets no callbacks during shutdown.
        // removeListener also clears serviceListener, so the next connect builds a fresh one.
        removeListener();

        try {
            if (jmDns != null) {
                jmDns.close();
            }
            // Reached only if close did not throw; after an IOException, jmDns keeps its old
            // value.
            jmDns = null;
        } catch (IOException e) {
			e.printStackTrace();

        }

        releaseMulticastLock();

    }
	
	void setErrorCode(int code) {
		errorCode = code;
	}

	private void acquireMulticastLock(Context context) {

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The lock is created only once, so a second connect without a disconnect reuses the held
		// lock.
		if (wifiManager != null && multicastLock == null) {

			multicastLock = wifiManager
					.createMulticastLock(getDiscoveryName(context));

			if (multicastLock != null) {

				// Reference counted, so each acquire needs one release; releaseMulticastLock
				// releases once and then drops the lock.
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

    void onServiceResolved(ServiceInfo deviceService) {

    }

	/**
	 * Removes every ".local." from the qualified name; for example
	 * "Phone._apple-mobdev2._tcp.local." becomes "Phone._apple-mobdev2._tcp".
	 */
	private String getServiceName(ServiceInfo mi) {
		String serviceName = mi.getQualifiedName();
		serviceName = serviceName.replace(".local.", "");
		return serviceName;
	}

	/**
	 * Returns null when the property is absent or reading it throws.
	 */
	String getTextProperty(ServiceInfo mi, String property) {
		String propertyValue = null;

		try {
			 propertyValue  = mi.getPropertyString(property);
		}
		catch (Exception ex) {

		}
		
		return propertyValue;
	}
	
	boolean isPasswordRequired(ServiceInfo mi) {
		
		String value = null;
		boolean pw = false;
		
		value = getTextProperty(mi, "pw");
		
		
		// no record means no password
		if (value != null) {
			
			try {
				// only a value of 1 turns the password on
				if (Integer.parseInt(value) == 1)
					pw = true;
			}
			catch (Exception ex) {
				
			}
		}
		
		
		return pw;
	
	}
	
	/**
	 * Long.decode accepts decimal, 0x or # hex, and leading-zero octal: "0x5A7FFFF7" gives
	 * 1518338039. A malformed value such as "0x5A7FFFF7,0x1E" throws and leaves 0.
	 */
	long getFeatures(ServiceInfo mi) {
		
		String value = null;
		long features = 0;

		try {
            value = mi.getPropertyString("ab.features");
            if (value != null) {
                features = Long.decode(value);
            }
        } catch (Exception ex) {

		}
		
		return features;
	
	}
	
	
	String getDeviceId(ServiceInfo mi) {
		return getTextProperty(mi, "deviceid");
	
	}

	/**
	 * Returns a full record built from the first IPv4 address when one exists. With no address it
	 * returns a placeholder when includeUnregistered is set, and null otherwise.
	 */
	DeviceInfo createDevice(ServiceInfo mi, boolean includeUnregistered) {
		
		DeviceInfo device = null;
		String serviceType = mi.getType();
		
		Inet4Address [] ipAddresses = mi.getInet4Addresses();
		
		if (ipAddresses.length > 0) {
			String deviceName = mi.getName();

            if (serviceType.equalsIgnoreCase("_apple-mobdev2._tcp.local.")) {
                deviceName = getServiceName(mi);
            }

			String deviceId = getDeviceId(mi);
			long features = getFeatures(mi);

			boolean password = isPasswordRequired(mi);

			String ipAddress = ipAddresses[0].getHostAddress();
			int port = mi.getPort();

            device = new DeviceInfo(deviceName, deviceId, password, ipAddress, port, features);

			// Hook that runs only for devices that have an address; it is empty here.
			onServiceResolved(mi);
		} else if (includeUnregistered) {
			device = new DeviceInfo(mi.getName(), "0x.0x.0x.0x", 0, 0L);
		}
		
		return device;
	}
	
	void addListener() {
		
		if (serviceListener == null)
			serviceListener = new MdnsEventHandler(this);
			
		if (jmDns != null)
			jmDns.addServiceListener(serviceType, serviceListener);
	}

	void removeListener() {
		if (jmDns != null)
			jmDns.removeServiceListener(serviceType, serviceListener);
		serviceListener = null;

	}

	/**
	 * Posting makes deviceListener run on the handler's thread; with no handler the event is
	 * dropped.
	 */
	void notifyDeviceAdded(DeviceInfo device) {
		if (handler != null) {
			DeviceAddedNotifier notifier = new DeviceAddedNotifier(this, device);
			handler.post(notifier);
		}
		
	}

	void notifyDeviceRemoved(DeviceInfo device) {
		if (handler != null) {
			ReceiverNotifier notifier = new ReceiverNotifier(this, device);
			handler.post(notifier);
		}
		
	}
	
	/**
	 * The lock name includes the context's toString.
	 */
	String getDiscoveryName(Context context) {
		return "AirBuddyDiscoverDevices_" + context;
	}

}

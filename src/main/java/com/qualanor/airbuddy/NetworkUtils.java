/*
 * Static helpers around device identity and networking: the advertised device name, local IP and
 * MAC addresses, a Wi-Fi/Ethernet connectivity test, device description strings, a SHA-1 hex
 * digest, cache clearing, and intents for sharing, help, FAQ and feedback. No state is kept in
 * fields; every call reads shared preferences, Build, NetworkInterface or a system service afresh.
 * The three device-name readers share one rule: a missing or empty "device_name" preference is
 * replaced by Build.MODEL and written back, so later reads find a stored value.
 */
package com.qualanor.airbuddy;

import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.qualanor.airbuddy.upgrade.DemoModeManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

public class NetworkUtils {
    /**
     * Returns the stored name. On first use it saves and returns Build.MODEL. commit() writes
     * synchronously on the calling thread.
     */
    public static String getDeviceName(Context context) {
        String deviceName = PreferenceManager.getDefaultSharedPreferences(context).getString(
        		"device_name", null);
        if( deviceName == null || deviceName.isEmpty()) {
        	deviceName = Build.MODEL;
        	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("device_name", deviceName).commit();
        }
        return deviceName;
    }
    
    /**
     * Reports whether the user has chosen the fixed-text setting, as stored under
     * user_changed_add_fixed_text_setting. defaultValue applies while that key is absent.
     */
    private static boolean isFixedTextOverridden(Context context, boolean defaultValue) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_changed_add_fixed_text_setting", defaultValue);    	
    }
    
    public static void disableDefaultFixedText(Context context) {
    	// Acts only while the user has made no choice, so an explicit user setting is never
    	// overwritten. A value that is already false is not written again.
    	if( isFixedTextOverridden(context, false) == false ) {
			// Since user has not yet set the preference, we can set it to false
	    	boolean currentVal = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
	    	      										"add_fixed_text_to_device_name", true);
	    	if( currentVal == true ) {
	    		// Not the user's choice.
	    		// Just disable it.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("add_fixed_text_to_device_name", false).commit();				
	    	}
    	}
    }

    /**
     * Builds the advertised name. Without a user choice, the app-name prefix is added only when
     * demo mode is not active. Once the user has chosen, add_fixed_text_to_device_name alone
     * decides. Example: stored name LivingRoom, demo inactive, no user choice gives "<app_name> on
     * LivingRoom".
     */
    public static String getDisplayName(Context context) {
        String deviceName = PreferenceManager.getDefaultSharedPreferences(context).getString(
        		"device_name", null);
        if( deviceName == null || deviceName.isEmpty()) {
        	deviceName = Build.MODEL;
        	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("device_name", deviceName).commit();
        }

    	boolean addFixedText = !DemoModeManager.isDemoActive(context);

    	// The user's choice replaces the demo-based default. The fallback of true applies only if
    	// the flag itself is missing.
    	if( isFixedTextOverridden(context, false) == true ) {
    		addFixedText = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
        														"add_fixed_text_to_device_name", true);
    	}

    	if( addFixedText == false ) {
    		return deviceName;
    	}

    	return getAppNameOn(context) + " " + deviceName;
    }    
    
    /**
     * Same read-and-fill logic as getDeviceName. It never adds the app-name prefix.
     */
    public static String getSavedDeviceName(Context context) {
        String deviceName = PreferenceManager.getDefaultSharedPreferences(context).getString(
        		"device_name", null);
        if( deviceName == null || deviceName.isEmpty()) {
        	deviceName = Build.MODEL;
        	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("device_name", deviceName).commit();
        }

        return deviceName;        
    }
        
    public static String getAppNameOn(Context context) {    	
    	// getDisplayName adds the single space between this prefix and the device name.
    	return context.getString(R.string.app_name) + " on";
    }

	public static String getLocalIpAddress() {
		try {
	        // getNetworkInterfaces returns null when no interfaces exist, hence the null test in
	        // the loop condition.
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            if( intf == null ) { continue; }
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
					// Skip loopback, link-local and non site-local addresses ...
	                if( inetAddress.isLoopbackAddress() == true ) { continue; }
	                else if( inetAddress.isLinkLocalAddress() == true ) { continue; }
	                else if( inetAddress.isSiteLocalAddress() == false ) { continue; }

	                return inetAddress.getHostAddress().toString();
	            }
	        }
	    } catch (Exception ex) {
	    }
	    return null;
	}
    
    /**
     * Upper-case hex variant of getMacForIpFormatted.
     */
    public static String getMacForIp(String ipAddress, String separator) {
    	return getMacForIpFormatted(ipAddress, separator, false);
    }
    
    /* Get the formatted MAC address of the interface that holds the given IP address.
     */
    public static String getMacForIpFormatted(String ipAddress, String separator, boolean keepCaseIntact) {
    	try {
    		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if( intf == null ) { continue; }
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                	InetAddress inetAddress = enumIpAddr.nextElement();
                	if( ipAddress != null && ipAddress.equals(inetAddress.getHostAddress()) == true ) {
						// We have found a match!
                		// Get the hardware address of this interface.
                		byte[] mac = intf.getHardwareAddress();
                		
                		// Now, format the address and set/return.
                		StringBuilder formattedAddress = new StringBuilder();
                		// Each byte becomes two hex digits with the separator only between bytes.
                		// For example, separator ":" gives "AA:BB:CC:DD:EE:FF", and negative bytes
                		// print as their unsigned value. A null hardware address throws here, and
                		// the catch below turns that into null.
                		for (int i = 0; i < mac.length; i++) {
                			if (keepCaseIntact) {
                			// When keepCaseIntact is true the hex digits are lower case; otherwise
                			// they are upper case.
                			formattedAddress.append(String.format("%02x%s", mac[i], (i<mac.length - 1)?separator:""));
                			} else {
                			formattedAddress.append(String.format("%02X%s", mac[i], (i<mac.length - 1)?separator:""));
                			}
                		}
                		return formattedAddress.toString();
                	}
                }
            }
    	}
    	catch( Exception ex ) {
    	}    	
    	return null;
    }
    
    /**
     * Tries WifiInfo first, then the ro.macaddr property, and finally returns the constant all-FF
     * address, so a missing MAC never comes back as null.
     */
    public static String getWifiMacAddress(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String address = info.getMacAddress();
        if (address == null) {
			address = System.getProperty("ro.macaddr");
			if (address != null) {
				// Inserts ':' after every two characters, then cuts to 17. For example,
				// "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff:" and then "aa:bb:cc:dd:ee:ff". The
				// value needs at least 12 characters for substring to succeed.
				address = address.replaceAll("(.{2})", "$1" + ':').substring(0, 17);
			}
        }
        if (address == null) {
        	// Can't determine deviceid
        	address = "FF:FF:FF:FF:FF:FF";
        }
        return address;
    }
    
    public static String describeDevice(String separator) {
    	// Gives labelled key=value pairs. describeDeviceShort gives the same build values without
    	// keys and without the version fields.
    	String description = "Manufacturer=" + Build.MANUFACTURER + separator +
                             "Model=" + Build.MODEL + separator +
                             "Product=" + Build.PRODUCT + separator +
                             "Device=" + Build.DEVICE + separator +
                             "Brand=" + Build.BRAND + separator +
                             "Version.Release=" + Build.VERSION.RELEASE + separator +
                             "Version.SDK_INT=" + Build.VERSION.SDK_INT + separator +
                             "CPU_ABI=" + Build.CPU_ABI;                             
    	return description;
    }
    
    public static String describeDeviceShort(String separator) {
    	String description = Build.MANUFACTURER + separator +
                             Build.MODEL + separator +
                             Build.PRODUCT + separator +
                             Build.DEVICE + separator +
                             Build.BRAND + separator +
                             Build.CPU_ABI;
    	return description;
    }
    
    /**
     * Returns 40 upper-case hex characters for a SHA-1 digest of the UTF-8 bytes. It returns null
     * only if one of the two exceptions below is thrown, after printing its stack trace.
     */
    public static String sha1Hex(String message) {
    	String hex = null;
    	try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] bytes = message.getBytes("UTF-8");
			md.update(bytes, 0, bytes.length);
			byte[] digest = md.digest();
			StringBuilder digestHex = new StringBuilder();
			for( byte b: digest ) {
				digestHex.append(String.format("%02X", b));
			}
			hex = digestHex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	return hex;
    }
    
    /*
     * Shows the message as a long toast through an AsyncTask.
     */
    public static void showToast(Context context, String message) {
    	new ToastTask(context).execute(message);
    }
    
    /**
     * WifiInfo reports the IPv4 address as an int, and 0 means none has been assigned.
     */
    private static int getWifiIpAddress(Context context) {
    	WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
    	return wifiInfo.getIpAddress();
    }

    /**
     * Only Wi-Fi with an assigned address, or connected Ethernet, counts. Any other network type,
     * or no active network, returns false.
     */
    public static boolean isNetworkConnected( Context context ) {
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = cm.getActiveNetworkInfo();
    	if( ni != null ) {
			if( ni.getType() == ConnectivityManager.TYPE_WIFI ) {
				// On Wi-Fi, being connected is not enough; the address check also rejects a link
				// that has no IP yet.
				return ni.isConnected() && (getWifiIpAddress(context)!=0);
	    	}
	    	else if( ni.getType() == ConnectivityManager.TYPE_ETHERNET ) {
	    		return ni.isConnected();
	    	}
    	}
		return false;
    }

	/**
	 * Loads the content specified by the given media URL into this application through the "share" action.
	 * @param startImmediately Set this to 'true' if the media URL should be played immediately without any interaction.
	 * @param mediaUrl URL to media or file
	 */
	public static void shareContent(Context context, boolean startImmediately, String mimeType, String mediaUrl) {
		if((mediaUrl != null) && (context != null)) {
			if(mediaUrl.startsWith("/")) {
				mediaUrl = "file://" + mediaUrl;
			}
			// An explicit intent to SendContentActivity with the send action, so the content goes
			// to this app rather than to a chooser.
			Intent shareIntent = new Intent(context, SendContentActivity.class);
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType(mimeType);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaUrl));
			// Pass on the "quiet" flag.
			shareIntent.putExtra("silent_mode", startImmediately);
			context.startActivity(shareIntent);
		}
	}

    /**
     * The subject carries the app name and versionName. The body starts with blank lines for the
     * user's text, followed by the short, space-separated device description.
     */
    public static void sendFeedbackEmail(Context context) {
    	AirBuddyApp app = (AirBuddyApp) context.getApplicationContext();
        String appVersion = app.versionName;
        String subject = "[" + context.getString(R.string.app_name) + "] [v" + appVersion + "] " + context.getString(R.string.app_email_question);
        
        String body = "\n\n\n" + context.getString(R.string.email_my_device_info) + " " + NetworkUtils.describeDeviceShort(" ") + "\n";
        		             
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        Uri data = Uri.fromParts("mailto", "App Support <help@support.example>", null);
        intent.setData(data);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
     
        // ActivityNotFoundException from starting the chooser is caught and shown as a short
        // toast, so it does not propagate to the caller.
        try {
        	context.startActivity(Intent.createChooser(intent, context.getString(R.string.select_email_client)));
        }
        catch(ActivityNotFoundException e) {
        	Toast.makeText(context, R.string.error_no_email_client_found, Toast.LENGTH_SHORT).show();
        }         
    }
    
    /**
     * Compares Build.MODEL case-insensitively with two fixed model codes. Any other model, or a
     * null model, returns false.
     */
    public static boolean isFireTvDevice() {
    	if( android.os.Build.MODEL != null ) {
    		if( android.os.Build.MODEL.equalsIgnoreCase("AFTB") ) {
    			return true;
    		} else if( android.os.Build.MODEL.equalsIgnoreCase("AFTM") ) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public static boolean isTelevision(Context context) {
	    UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
	    // Uses the system's current UI mode and is independent of the model check in
	    // isFireTvDevice.
	    return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
    
    /**
     * Empties the external cache directory but keeps the directory itself. A null cache directory,
     * a non-directory, or any exception ends silently.
     */
    public static void clearExternalCache(Context context) {
    	try {
    	    File cacheDir = context.getExternalCacheDir();
    		if( cacheDir != null ) {
	    		if( cacheDir.isDirectory() ) {
	    			deleteChildren(cacheDir);
	    		}
    		}
    	}
    	catch( Exception ex ) {
    	}    	
    }
    
    /**
     * Depth-first: children go before their directory, because File.delete fails on a non-empty
     * directory. The first failure stops the walk and returns false, leaving the remaining entries
     * in place.
     */
    private static boolean deleteRecursively(File target) {
    	if( target != null && target.isDirectory() ) {
            String[] children = target.list();
			// If list() returns null the loop throws, and clearExternalCache's catch ends the
			// clearing.
			for (int i=0; i<children.length; i++) {
			    boolean success = deleteRecursively(new File(target, children[i]));
			    if (!success) {
			        return false;
			    }
			}
    	}
		return target.delete();    	
    }
    
    /**
     * Works like deleteRecursively but keeps dir itself. It returns true for a null or
     * non-directory argument, since nothing had to be removed.
     */
    private static boolean deleteChildren(File dir) {
    	if( dir != null && dir.isDirectory() ) {
            String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
			    boolean success = deleteRecursively(new File(dir, children[i]));
			    if (!success) {
			        return false;
			    }
			}
    	}
		return true;
    }
    
    public static void openHelp(Context context) {
    	Intent intent = new Intent(context, ShowHtmlWebViewActivity.class);
    	// Help and FAQ both open bundled HTML assets through the "url" extra of
    	// ShowHtmlWebViewActivity.
    	intent.putExtra("url", "file:///android_asset/content/help.html");
    	context.startActivity(intent);    	
    }
    
    public static void openFaq(Context context) {
    	Intent intent = new Intent(context, ShowHtmlWebViewActivity.class);
    	intent.putExtra("url", "file:///android_asset/content/faq.html");
    	context.startActivity(intent);    	
    }
}

/*
 * Answers three checks. Is the installer recorded for this app "com.amazon.venezia"? Is that
 * package installed on the device at all? Can the runtime load the class
 * "com.amazon.android.Kiwi"? The instance methods use the context passed to the constructor; the
 * static ones take their own context or need none.
 */
package com.qualanor.airbuddy.store;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 
 * Class that checks whether the application was installed from Amazon store.
 * 
 */

public class AmazonStoreDetector
{
	private final Context context;

	public AmazonStoreDetector(Context context)
	{
		this.context = context;
	}
	
	public static boolean isInstalledFrom(final Context context, final String sourceName) 
	{
		// A null installer name counts as no match.
		final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		if (null != installer && installer.equals(sourceName))  
		{
			return true;
		}
		return false;
	}

	public boolean isInstalledFromAmazon(String licKey)
	{
		return isInstalledFrom(context, "com.amazon.venezia");
	}
	
	public static boolean isAmazonDevice()
	{
		synchronized (AmazonStoreDetector.class)
		{
			boolean isAmazonDevice = false;
			try 
			{
				ClassLoader loader = AmazonStoreDetector.class.getClassLoader();

				// try to load an Amazon-specific class
				loader.loadClass("com.amazon.android.Kiwi");
				isAmazonDevice = true;
			}
			catch (Throwable t)
			{
			}
			// Any Throwable while loading the class, such as ClassNotFoundException, leaves this
			// false.
			return isAmazonDevice;
		}
	}

	public boolean isAmazonStoreInstalled(String licKey)
	{
		return isPackageInstalled(context, "com.amazon.venezia");
	}
	
	private boolean isPackageInstalled(final Context context, final String packageName)
	{
		try 
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
}

/*
 * Checks whether the installer recorded for this app is one of two known package names, tried in
 * order. It also checks whether either of two vending packages is installed on the device, using
 * the context passed to the constructor.
 */
package com.qualanor.airbuddy.store;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 
 * Class that checks whether the application was installed from Google Play store.
 * 
 */

public class PlayStoreDetector
{
	private final Context context;

	public PlayStoreDetector(Context context)
	{
		this.context = context;
	}

	public static boolean isInstalledFrom(final Context context, final String sourceName) 
	{
		final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		if (null != installer && installer.equals(sourceName))  
		{
			return true;
		}
		return false;
	}
	
	public boolean isInstalledFromPlayStore(String licKey)
	{
		// preferred source
		boolean result = isInstalledFrom(context, "com.android.vending");
		
		// try a secondary source
		if (!result)
		{
			result = isInstalledFrom(context, "com.google.android.feedback");
		}
		
		return result;
	}
	
	public boolean isPlayStoreInstalled(String licKey)
	{
		// Short-circuits: the second package is looked up only when the first is missing.
		return isPackageInstalled(context, "com.android.vending") || isPackageInstalled(context, "com.google.vending");
	}
	

	private boolean isPackageInstalled(final Context context, final String packageName)
	{
		try 
		{
			// Flags 0 asks for basic package info; a missing package throws NameNotFoundException,
			// which maps to false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
}

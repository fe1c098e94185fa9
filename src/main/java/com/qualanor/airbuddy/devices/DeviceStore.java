/*
 * Keeps one selected device as a Java-serialized DeviceInfo in a single file under the app's files
 * directory, and each save replaces the previous one. save and load both hold fileLock, so these
 * two methods never touch the file at the same time. The token is written encoded by encryptValue
 * under the key name "airplay_password" and decoded with decryptValue on load.
 */
package com.qualanor.airbuddy.devices;

import android.content.Context;

import com.qualanor.airbuddy.airplay.DeviceInfo;
import com.qualanor.airbuddy.secure.StringObfuscator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class DeviceStore
{
	private static final Object	writeLock	= new Object();
	private static final Object	fileLock	= new Object();

	private static ArrayList	cache		= null;

	public static void save(Context ctx, DeviceInfo device)
	{
		synchronized (fileLock)
		{
			writeFile( ctx, device );
		}
	}

	public static DeviceInfo load(Context ctx)
	{
		synchronized (fileLock)
		{
			return readFile( ctx );
		}
	}

	static String getFilePath(Context ctx)
	{
		return ctx.getFilesDir() + "/selected_device_00.ser";
	}

	static void writeFile(Context ctx, DeviceInfo device)
	{
		String token;

		// the token is stored obfuscated, the caller's object keeps the plain one
		token = device != null ? device.token : null;
		// Passing null writes a null record, so a later load returns null.
		if (device != null && device.token != null)
		{
			device.token = new StringObfuscator( null ).encryptValue( "airplay_password",
					device.token );
		}

		// Write failures are caught and ignored; the token is restored in either case.
		try
		{
			ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream(
					getFilePath( ctx ) ) );

			out.writeObject( device );

			out.flush();
			out.close();

		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}

		if (device != null)
			device.token = token;
		return;
	}

	/**
	 * Returns null when the file is missing (first run), cannot be read or holds an unknown class.
	 */
	static DeviceInfo readFile(Context ctx)
	{
		DeviceInfo device = null;

		try
		{
			ObjectInputStream in = new ObjectInputStream( new FileInputStream( getFilePath( ctx ) ) );

			device = (DeviceInfo) in.readObject();

			in.close();
		}
		catch (StreamCorruptedException e)
		{
		}
		catch (FileNotFoundException e)
		{
			// a possible first run!
		}
		catch (IOException e)
		{
		}
		catch (ClassNotFoundException e)
		{
		}

		// Only a non-null token is decoded; a device saved without a token loads without one.
		if (device != null && device.token != null)
		{
			device.token = new StringObfuscator( null ).decryptValue("airplay_password",
					device.token);
		}

		return device;
	}
}

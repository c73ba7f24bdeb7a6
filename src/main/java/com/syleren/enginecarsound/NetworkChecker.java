package com.syleren.enginecarsound;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Whether the cache can reach the network and store its files. */
public final class NetworkChecker
{
	private NetworkChecker()
	{
	}
	
	/** True when some network interface other than loopback is up. */
	public static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback()) return true;
			}
		}
		catch (SocketException e)
		{
			// interfaces that cannot be read count as no network
		}
		return false;
	}
	
	/** True when the external storage that holds the cache directory is mounted writable. */
	public static boolean canCache()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static boolean canDownload()
	{
		return isAvailable() && canCache();
	}
}

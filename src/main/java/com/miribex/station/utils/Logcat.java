/*
 * Routes log calls to android.util.Log, gating the lower levels on the configuration's debug flag.
 */
package com.miribex.station.utils;

import android.util.Log;

/**
 * Log wrapper. d, i and v only log in a debug build (HOST_TYPE dev or sandbox); e always logs. A
 * null tag or message is logged as "null".
 */
public class Logcat
{
	private static boolean isDebug()
	{
		// Read on every call, so a change to the configuration takes effect for the next log line.
		return SystemConfig.getInstance().isDebugModel();
	}

	public static void d(String tag, String msg)
	{
		if (isDebug())
		{
			Log.d(String.valueOf(tag), String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg)
	{
		if (isDebug())
		{
			Log.i(String.valueOf(tag), String.valueOf(msg));
		}
	}

	public static void v(String tag, String msg)
	{
		if (isDebug())
		{
			Log.v(String.valueOf(tag), String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg)
	{
		Log.e(String.valueOf(tag), String.valueOf(msg));
	}
}

// Stand-in for the Titanium SDK's Log, which no registry serves: writes to Android's log.
package org.appcelerator.kroll.common;

public class Log
{
	public static void d(String tag, String message)
	{
		android.util.Log.d(tag, message);
	}

	public static void e(String tag, String message)
	{
		android.util.Log.e(tag, message);
	}
}

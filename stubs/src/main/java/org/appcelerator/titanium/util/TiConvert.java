// Stand-in for the Titanium SDK's TiConvert, which no registry serves: turns JavaScript values into
// Java ones.
package org.appcelerator.titanium.util;

public class TiConvert
{
	public static String toString(Object value)
	{
		return value == null ? null : value.toString();
	}
}

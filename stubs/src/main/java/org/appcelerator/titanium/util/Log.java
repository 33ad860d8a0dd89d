// Stand-in for the Titanium SDK's older Log, which no registry serves: the same as
// org.appcelerator.kroll.common.Log.
package org.appcelerator.titanium.util;

public class Log extends org.appcelerator.kroll.common.Log
{
}

// Stand-in for the Titanium SDK's KrollProxy, which no registry serves: a native object that
// JavaScript holds, with the properties it was created with.
package org.appcelerator.kroll;

import android.app.Activity;

import org.appcelerator.titanium.TiApplication;

public class KrollProxy
{
	private final KrollDict properties = new KrollDict();

	public boolean hasProperty(String name)
	{
		return properties.containsKey(name);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	// Titanium calls this with the options of the create call; they become the proxy's properties.
	public void handleCreationDict(KrollDict options)
	{
		if (options != null) {
			properties.putAll(options);
		}
	}

	/**
	 * Returns the last resumed activity; Titanium's KrollProxy returns the activity the proxy was
	 * created in.
	 */
	public Activity getActivity()
	{
		return TiApplication.getInstance().getCurrentActivity();
	}
}

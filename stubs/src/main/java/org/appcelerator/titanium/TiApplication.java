// Stand-in for the Titanium SDK's TiApplication, which no registry serves: the application that
// hosts Titanium, knowing the activity last resumed.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class TiApplication extends Application implements Application.ActivityLifecycleCallbacks
{
	private static TiApplication instance;
	private Activity currentActivity;

	public static TiApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(this);
	}

	public Activity getCurrentActivity()
	{
		return currentActivity;
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		currentActivity = activity;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}
}

/*
 * Exposes Localytics analytics to Titanium JavaScript as module methods that all share one
 * LocalyticsSession field. initSession must run first, since every other method uses the session
 * it creates. Pause and resume close and reopen that same session. Each method ends by uploading,
 * except when logEvent or logScreen reject an empty name and return early.
 */
package pw.localytics;

import android.app.Activity;

import com.localytics.android.LocalyticsSession;

import java.util.HashMap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

@Kroll.module(name="Localytics", id="pw.localytics")
public class LocalyticsModule extends KrollModule
{
	// Standard Debugging variables
	private static final String TAG = "LocalyticsModule";

	// Localytics instance variable
	private LocalyticsSession localyticsSession;

	public LocalyticsModule()
	{
		super();
	}
	
	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app)
	{
		Log.d(TAG, "inside onAppCreate");
	}

	// Methods
	@Kroll.method
	public void initSession(String appKey)
	{
		// Each call replaces any earlier session with a new one built from the application context
		// and the given key.
		localyticsSession = new LocalyticsSession(TiApplication.getInstance().getApplicationContext(), appKey);
		localyticsSession.open();
		localyticsSession.upload();
	}

	@Kroll.method
	public void pauseSession()
	{
		Log.d(TAG, "Session Paused");
		localyticsSession.close();
		localyticsSession.upload();
	}

	@Kroll.method
	public void resumeSession()
	{
		Log.d(TAG, "Session Resumed");

		localyticsSession.open();

	    TiApplication appContext = TiApplication.getInstance();
	    Activity activity = appContext.getCurrentActivity();

		// Passes the intent that started the current activity, so a current activity must exist
		// when this runs.
		localyticsSession.handlePushReceived(activity.getIntent());
		localyticsSession.upload();
	}

	@Kroll.method
	public void registerForPush(String projNumber)
	{
		Log.d(TAG, "Register For Push");
		localyticsSession.registerPush(projNumber);

	    TiApplication appContext = TiApplication.getInstance();
	    Activity activity = appContext.getCurrentActivity();

		localyticsSession.handlePushReceived(activity.getIntent());
		localyticsSession.upload();
	}

	@Kroll.method
	public void logEvent(String eventName, HashMap attrs)
	{

		// A null or empty name returns before the session is touched, so nothing is tagged or
		// uploaded.
		if(eventName == null || eventName.length() == 0) {
			Log.e(TAG, "Please specify an event name");
			return;
		}
		
		Log.d(TAG, "Logging Event: " + eventName);
        // Attributes are optional; a null map selects the name-only tagging call.
        if (attrs != null) {
            localyticsSession.tagEvent(eventName, attrs);
        } else {
            localyticsSession.tagEvent(eventName);
        }
		localyticsSession.upload();
	}

	@Kroll.method
	public void logScreen(String screenName)
	{
		if(screenName == null || screenName.length() == 0) {
			Log.e(TAG, "Please specify a screen name");
			return;
		}
		
		Log.d(TAG, "Logging Screen: " + screenName);
        localyticsSession.tagScreen(screenName);
		localyticsSession.upload();
	}
}

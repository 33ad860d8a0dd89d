/*
 * Runs the whole module once, end to end, and prints what happens instead of asserting. It starts
 * a local AnalyticsServer and points uploads at it through the upload URL system property. It
 * opens an activity from an intent carrying a campaign, runs the app-creation and bootstrap steps,
 * and then calls LocalyticsModule as app JavaScript would. It then drives ExampleProxy through
 * creation, view building and its message accessors, and ends by printing every batch the server
 * received. The property is cleared in finally because system properties are JVM-wide, and a later
 * test would otherwise post to a closed server.
 */
package pw.localytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.localytics.android.LocalyticsSession;
import com.localytics.server.AnalyticsServer;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The example: does Titanium's part on the stand-ins, then calls the module as an app's JavaScript
// would. Surefire's default patterns leave it out; README gives the command that runs it.
@RunWith(RobolectricTestRunner.class)
public class LocalyticsExample
{
	@Test
	public void run() throws Exception
	{
		// Sends Robolectric's Android log, including the session's upload warnings, to standard
		// output.
		ShadowLog.stream = System.out;
		try (AnalyticsServer server = new AnalyticsServer()) {
			System.setProperty(LocalyticsSession.UPLOAD_URL_PROPERTY, server.url());
			System.out.println("analytics server replacement at " + server.url());

			// Titanium: the app, opened by a push, loads the module.
			Intent push = new Intent().putExtra(LocalyticsSession.CAMPAIGN_EXTRA, "welcome-back");
			// setup() resumes the activity, and that is how TiApplication records it as current;
			// getCurrentActivity() further down depends on it.
			Robolectric.buildActivity(Activity.class, push).setup();
			// The instance is set only in TiApplication.onCreate, so this relies on Robolectric
			// having created the application as a TiApplication.
			TiApplication app = TiApplication.getInstance();
			LocalyticsModule.onAppCreate(app);
			System.loadLibrary("pw.localytics");
			new LocalyticsBootstrap().bootstrap();
			System.out.println("bootstrap() returned with the native library loaded");

			// The app's JavaScript.
			LocalyticsModule localytics = new LocalyticsModule();
			localytics.initSession("example-app-key");
			localytics.logScreen("Home");
			localytics.logScreen("Checkout");
			HashMap<String, Object> attributes = new HashMap<>();
			attributes.put("item", "book");
			attributes.put("price", 9.5);
			attributes.put("gift", true);
			localytics.logEvent("Purchase", attributes);
			localytics.logEvent("Shared", null);
			// An empty event name; the module sends nothing for it, as emptyNamesSendNothing in
			// LocalyticsModuleTest checks.
			localytics.logEvent("", null);
			localytics.registerForPush("123456789");
			// Nothing answers the registration, so the request is read back from Robolectric's
			// record of started services.
			Intent request = shadowOf(app).getNextStartedService();
			System.out.println("registration request: " + request + " sender=" + request.getStringExtra("sender")
					+ " app=" + request.getParcelableExtra("app"));
			// Pausing ends the session and resuming opens one with a new id, as the module test of
			// pause and resume shows.
			localytics.pauseSession();
			localytics.resumeSession();

			KrollDict options = new KrollDict();
			options.put("layout", "vertical");
			options.put("message", "made by the example");
			ExampleProxy example = new ExampleProxy();
			example.handleCreationDict(options);
			TiUIView view = example.createView(app.getCurrentActivity());
			view.processProperties(options);
			System.out.println("example view arrangement: " + ((TiCompositeLayout) view.getNativeView()).getArrangement());
			example.printMessage("printed by the example");
			System.out.println("example message: " + example.getMessage());
			example.setMessage("set by the example");

			System.out.println("batches received by the analytics server replacement:");
			// Lists each accepted POST in arrival order; data points whose upload failed stay
			// queued in the session and don't appear here.
			server.print(System.out);
		} finally {
			System.clearProperty(LocalyticsSession.UPLOAD_URL_PROPERTY);
		}
	}
}

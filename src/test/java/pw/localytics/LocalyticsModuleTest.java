/*
 * Tests LocalyticsModule's JavaScript-facing calls by the data points that reach a local
 * AnalyticsServer. Each test gets a fresh server, with its URL put in the upload system property.
 * A launcher activity is opened so that TiApplication has a current activity, and afterwards the
 * property is cleared and the server stopped. received() reduces everything the server holds to
 * the list of "type" values in arrival order, and last() gives the newest data point. The server
 * sees a point only after a successful upload, so each assertion covers both the recording and the
 * upload.
 */
package pw.localytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.localytics.android.LocalyticsSession;
import com.localytics.server.AnalyticsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.titanium.TiApplication;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalyticsModuleTest
{
	private static final String APP_KEY = "test-app-key";

	private AnalyticsServer server;
	/**
	 * A new module for every test, since JUnit 4 makes a new instance of the test class for each
	 * test method.
	 */
	private final LocalyticsModule module = new LocalyticsModule();

	@Before
	public void startServer() throws Exception
	{
		server = new AnalyticsServer();
		System.setProperty(LocalyticsSession.UPLOAD_URL_PROPERTY, server.url());
		// A launcher intent with no campaign extra is the baseline;
		// resumeSessionFromLauncherSendsNoPushOpen depends on it carrying none.
		openActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	@After
	public void stopServer()
	{
		// Cleared before the server stops, so nothing later in the same JVM posts to its closed
		// port.
		System.clearProperty(LocalyticsSession.UPLOAD_URL_PROPERTY);
		server.close();
	}

	private static void openActivity(Intent intent)
	{
		Robolectric.buildActivity(Activity.class, intent).setup();
	}

	private List<String> received() throws Exception
	{
		List<String> types = new ArrayList<>();
		for (JSONObject dataPoint : server.dataPoints()) {
			types.add(dataPoint.getString("type"));
		}
		return types;
	}

	private JSONObject last()
	{
		List<JSONObject> dataPoints = server.dataPoints();
		// Needs at least one received point: with none, size() - 1 is -1 and get throws
		// IndexOutOfBoundsException.
		return dataPoints.get(dataPoints.size() - 1);
	}

	@Test
	public void initSessionSendsSessionStartWithAppKey() throws Exception
	{
		module.initSession(APP_KEY);

		assertEquals(Arrays.asList("session_start"), received());
		assertEquals(APP_KEY, last().getString("app_key"));
	}

	@Test
	public void pauseSessionSendsEndOfThatSession() throws Exception
	{
		module.initSession(APP_KEY);
		// The id from session_start; the session_end point must carry this same id.
		String session = last().getString("session");
		module.pauseSession();

		assertEquals(Arrays.asList("session_start", "session_end"), received());
		assertEquals(session, last().getString("session"));
		// duration is close() time minus open() time in milliseconds, so it is 0 when both fall in
		// the same millisecond; hence >= rather than >.
		assertTrue(last().getLong("duration") >= 0);
	}

	@Test
	public void resumeSessionOpenedByPushSendsNewSessionAndPushOpen() throws Exception
	{
		module.initSession(APP_KEY);
		String first = last().getString("session");
		module.pauseSession();
		// setup() resumes this new activity, which makes it TiApplication's current one; its
		// campaign "spring-sale" is what the push_opened point must carry.
		openActivity(new Intent().putExtra(LocalyticsSession.CAMPAIGN_EXTRA, "spring-sale"));
		module.resumeSession();

		assertEquals(Arrays.asList("session_start", "session_end", "session_start", "push_opened"), received());
		assertEquals("spring-sale", last().getString("campaign"));
		// A session opened after a pause gets a new random id, not the first one again.
		assertNotEquals(first, last().getString("session"));
	}

	@Test
	public void resumeSessionFromLauncherSendsNoPushOpen() throws Exception
	{
		module.initSession(APP_KEY);
		module.pauseSession();
		module.resumeSession();

		assertEquals(Arrays.asList("session_start", "session_end", "session_start"), received());
	}

	@Test
	public void resumeSessionOnOpenSessionStartsNoOther() throws Exception
	{
		module.initSession(APP_KEY);
		// Adds nothing: open() returns early while a session id is still set.
		module.resumeSession();

		assertEquals(Arrays.asList("session_start"), received());
	}

	@Test
	public void registerForPushStartsRegistrationRequest()
	{
		module.initSession(APP_KEY);
		module.registerForPush("123456789");

		// Nothing answers the request, so only the started service intent can be checked.
		Intent request = shadowOf(TiApplication.getInstance()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("123456789", request.getStringExtra("sender"));
		assertTrue(request.getParcelableExtra("app") instanceof PendingIntent);
	}

	@Test
	public void logEventSendsEventWithAndWithoutAttributes() throws Exception
	{
		module.initSession(APP_KEY);
		HashMap<String, Object> attributes = new HashMap<>();
		attributes.put("item", "book");
		attributes.put("price", 9.5);
		module.logEvent("Purchase", attributes);
		JSONObject purchase = last();
		module.logEvent("Opened", null);

		assertEquals("Purchase", purchase.getString("name"));
		assertEquals("book", purchase.getJSONObject("attributes").getString("item"));
		// Attribute values are sent as their text, so the double 9.5 arrives as the string "9.5".
		assertEquals("9.5", purchase.getJSONObject("attributes").getString("price"));
		assertEquals("Opened", last().getString("name"));
		// Without attributes no "attributes" key is written at all, rather than an empty object.
		assertTrue(!last().has("attributes"));
	}

	@Test
	public void logScreenSendsScreen() throws Exception
	{
		module.initSession(APP_KEY);
		module.logScreen("Home");

		assertEquals(Arrays.asList("session_start", "screen"), received());
		assertEquals("Home", last().getString("name"));
	}

	@Test
	public void emptyNamesSendNothing() throws Exception
	{
		module.initSession(APP_KEY);
		module.logEvent("", null);
		// A null name is dropped even when a map is given, so a map alone doesn't make an event.
		module.logEvent(null, new HashMap<>());
		module.logScreen("");
		module.logScreen(null);

		assertEquals(Arrays.asList("session_start"), received());
	}

	@Test
	public void dataPointsWaitForAnUploadThatSucceeds() throws Exception
	{
		// With no URL, upload() logs a warning and keeps the queue, so the server receives nothing
		// yet.
		System.clearProperty(LocalyticsSession.UPLOAD_URL_PROPERTY);
		module.initSession(APP_KEY);
		module.logScreen("Offline");
		assertEquals(Collections.emptyList(), received());

		System.setProperty(LocalyticsSession.UPLOAD_URL_PROPERTY, server.url());
		// With the URL back, the next upload sends the kept backlog together with the new point,
		// so session_start, Offline and Online all arrive in order.
		module.logScreen("Online");

		assertEquals(Arrays.asList("session_start", "screen", "screen"), received());
	}
}

/*
 * Checks that bootstrap() returns without throwing once the native library is loaded.
 */
package pw.localytics;

import org.junit.Test;

public class LocalyticsBootstrapTest
{
	@Test
	public void bootstrapRunsWithTheLibraryLoaded()
	{
		System.loadLibrary("pw.localytics");
		new LocalyticsBootstrap().bootstrap();
	}
}

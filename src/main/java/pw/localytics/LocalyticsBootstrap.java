/*
 * Hands Titanium's module bootstrap call on to a native method declared here.
 */
package pw.localytics;

import org.appcelerator.kroll.KrollExternalModule;

public class LocalyticsBootstrap implements KrollExternalModule
{
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}

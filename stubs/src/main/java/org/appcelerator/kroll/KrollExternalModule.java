// Stand-in for the Titanium SDK's KrollExternalModule, which no registry serves: what Titanium calls
// once a module's native library is loaded.
package org.appcelerator.kroll;

public interface KrollExternalModule
{
	void bootstrap();
}

// Stand-in for the Titanium SDK's KrollModule, which no registry serves: the proxy that a module's
// JavaScript object stands for.
package org.appcelerator.kroll;

public class KrollModule extends KrollProxy
{
}

// Stand-in for the Titanium SDK's Kroll annotations, which no registry serves: they mark what a
// module offers to JavaScript.
package org.appcelerator.kroll.annotations;

public @interface Kroll
{
	@interface module
	{
		String name();
		String id();
	}

	@interface proxy
	{
		Class<?> creatableInModule();
	}

	@interface method
	{
	}

	@interface getProperty
	{
	}

	@interface setProperty
	{
	}

	@interface onAppCreate
	{
	}
}

// Stand-in for the Titanium SDK's KrollDict, which no registry serves: the options and properties
// that JavaScript hands to native code, by name.
package org.appcelerator.kroll;

import java.util.HashMap;

/**
 * Lacks the typed getters, such as getString, that Titanium's KrollDict has.
 */
public class KrollDict extends HashMap<String, Object>
{
}

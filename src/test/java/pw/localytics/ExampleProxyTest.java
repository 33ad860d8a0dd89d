/*
 * Checks that ExampleProxy's view takes its TiCompositeLayout arrangement from the "layout"
 * creation option. arrangementFor goes through handleCreationDict, createView and
 * processProperties in that order. Before it returns the arrangement, it asserts that the layout
 * was built in the given activity and that the view fills both width and height.
 */
package pw.localytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiCompositeLayout.LayoutArrangement;
import org.appcelerator.titanium.view.TiUIView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleProxyTest
{
	private static LayoutArrangement arrangementFor(Activity activity, String layout)
	{
		KrollDict options = new KrollDict();
		if (layout != null) {
			options.put("layout", layout);
		}
		ExampleProxy proxy = new ExampleProxy();
		proxy.handleCreationDict(options);
		TiUIView view = proxy.createView(activity);
		// Must come after createView: processProperties hands the layout parameters to the native
		// view, which doesn't exist before createView.
		view.processProperties(options);

		TiCompositeLayout layoutView = (TiCompositeLayout) view.getNativeView();
		assertSame(activity, layoutView.getContext());
		assertTrue(view.getLayoutParams().autoFillsWidth && view.getLayoutParams().autoFillsHeight);
		return layoutView.getArrangement();
	}

	@Test
	public void layoutOptionChoosesTheArrangement()
	{
		// One activity serves all four cases; setup() takes it through create, start and resume.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		assertEquals(LayoutArrangement.HORIZONTAL, arrangementFor(activity, "horizontal"));
		assertEquals(LayoutArrangement.VERTICAL, arrangementFor(activity, "vertical"));
		// Matching is case-sensitive, so "Vertical" falls back to DEFAULT, the same as giving no
		// option.
		assertEquals(LayoutArrangement.DEFAULT, arrangementFor(activity, "Vertical"));
		assertEquals(LayoutArrangement.DEFAULT, arrangementFor(activity, null));
	}
}

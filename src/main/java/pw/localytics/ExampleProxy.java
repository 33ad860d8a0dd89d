package pw.localytics;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.Log;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiCompositeLayout.LayoutArrangement;
import org.appcelerator.titanium.view.TiUIView;

// This proxy serves as a reference for custom proxy objects.
@Kroll.proxy(creatableInModule=LocalyticsModule.class)
public class ExampleProxy extends TiViewProxy // Note: we can inherit from any desired Proxy type here.
{
	// Standard Debugging variables
	private static final String TAG = "ExampleProxy";

	// This is the view that we will present to Titanium when it asks for our view
	private class ExampleView extends TiUIView
	{
		public ExampleView(TiViewProxy proxy)
		{
			// The native view is a composite layout using the requested arrangement
			super(proxy);
			
			LayoutArrangement arrangement = LayoutArrangement.DEFAULT;

			// Lets support the ability to set the layout in the Titanium.UI.createView() call
			if (proxy.hasProperty("layout"))
			{
				String layoutProperty = TiConvert.toString(proxy.getProperty("layout"));
				// Only "horizontal" and "vertical" change the arrangement, matched
				// case-sensitively; any other value keeps DEFAULT.
				if (layoutProperty.equals("horizontal")) {
					arrangement = LayoutArrangement.HORIZONTAL;
				} else if (layoutProperty.equals("vertical")) {
					arrangement = LayoutArrangement.VERTICAL;
				}
			}

			// The arrangement is fixed here at construction; processProperties does not reapply a
			// later change to "layout".
			setNativeView(new TiCompositeLayout(proxy.getActivity(), arrangement));
		}

		// Applies the proxy's properties to the view
		public void processProperties(KrollDict d)
		{
			super.processProperties(d);
		}
	}

	// Constructor
	public ExampleProxy()
	{
		super();
	}

	@Override
	public TiUIView createView(Activity activity)
	{
		TiUIView view = new ExampleView(this);
		// By default the view fills its parent in both height and width.
		view.getLayoutParams().autoFillsHeight = true;
		view.getLayoutParams().autoFillsWidth = true;
		return view;
	}

	// Handle creation options
	@Override
	public void handleCreationDict(KrollDict options)
	{
		super.handleCreationDict(options);
		// The message is only logged, never stored, so getMessage does not return it.
		if (options.containsKey("message")) {
			Log.d(TAG, "example created with message: " + options.get("message"));
		}
	} 

	// Methods
	@Kroll.method
	public void printMessage(String message)
	{
		Log.d(TAG, "printing message: " + message);
	}

	// Properties
	@Kroll.getProperty
	public String getMessage()
	{
		// Always returns this fixed text; setMessage only logs and discards its argument.
		return "Hello World from my module";
	}

	@Kroll.setProperty
	public void setMessage(String message)
	{
		Log.d(TAG, "Tried setting module message to: " + message);
	}
}

package com.localytics.androidx;

import android.content.Intent;

/**
 * Stub implementation of {@link CallToActionListenerV2}.  Useful to avoid having to implement all CallToActionListenerV2 methods if only a few are needed.
 * If you design your class to subclass from this instead of implementing the listener interface, your code will remain compatible
 * should additional listener methods be added in the future.
 */
@SDK(5.3)
public class CallToActionListenerAdapterV2 extends CallToActionListenerAdapter implements CallToActionListenerV2
{
    @Override
    public boolean localyticsShouldDeeplinkToSettings(Intent settingsIntent, Campaign campaign)
    {
        // True lets the settings deep link proceed unless a subclass overrides this.
        return true;
    }
}

package com.localytics.androidx;

import androidx.annotation.NonNull;

/**
 * Stub implementation of {@link CallToActionListener}.  Useful to avoid having to implement all CallToActionListener methods if only a few are needed.
 * If you design your class to subclass from this instead of implementing the listener interface, your code will remain compatible
 * should additional listener methods be added in the future.
 */
@SDK(5.2)
public class CallToActionListenerAdapter implements CallToActionListener
{
    /**
     * Every method here is a no-op or returns true, so subclasses override only what they need.
     */
    @Override
    public boolean localyticsShouldDeeplink(@NonNull String deeplink, @NonNull Campaign campaign)
    {
        // True lets the deep link proceed unless a subclass overrides this.
        return true;
    }

    @Override
    public void localyticsDidOptOut(boolean optOut, @NonNull Campaign campaign)
    {

    }

    @Override
    public void localyticsDidPrivacyOptOut(boolean optedOut, @NonNull Campaign campaign)
    {

    }

    @Override
    public boolean localyticsShouldPromptForLocationPermissions(@NonNull Campaign campaign)
    {
        // True lets the location permission prompt show by default.
        return true;
    }
}

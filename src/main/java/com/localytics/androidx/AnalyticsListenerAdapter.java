package com.localytics.androidx;

import java.util.Map;

/**
 * AnalyticsListenerAdapter that only overrides methods the developer is interested in. This prevents the developer from having to add empty methods for every
 * SDK callback when this functionality is not important
 */
@SDK(3.7)
public class AnalyticsListenerAdapter implements AnalyticsListener
{
    /**
     * Every callback is empty, so a subclass overrides only the ones it needs and the rest do
     * nothing.
     */
    @Override
    public void localyticsSessionWillOpen(boolean firstSession, boolean upgradeSession, boolean resumingSession)
    {
    }

    @Override
    public void localyticsSessionDidOpen(boolean firstSession, boolean upgradeSession, boolean resumingSession)
    {
    }

    @Override
    public void localyticsSessionWillClose()
    {
    }

    @Override
    public void localyticsDidTagEvent(String event, Map<String, String> attributes, long customerValueIncrease)
    {
    }
}

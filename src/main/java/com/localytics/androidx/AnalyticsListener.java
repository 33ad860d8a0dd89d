package com.localytics.androidx;

import java.util.Map;

/**
 * Interface to be implemented to listen to analytics calls
 */
public interface AnalyticsListener
{
    /**
     * Method that is called before a session will open
     *
     * @param firstSession    True if this is the first session, false otherwise
     * @param upgradeSession  True if this is an upgrade session, false otherwise
     * @param resumingSession True if this is an resuming session, false otherwise
     */
    public void localyticsSessionWillOpen(boolean firstSession, boolean upgradeSession, boolean resumingSession);

    /**
     * Method that is called after a session has opened
     *
     * @param firstSession    True if this is the first open, false otherwise
     * @param upgradeSession  True if this is an upgrade session, false otherwise
     * @param resumingSession True if this is an resuming session, false otherwise
     */
    public void localyticsSessionDidOpen(boolean firstSession, boolean upgradeSession, boolean resumingSession);

    /**
     * Method that is called before a session is closed
     */
    public void localyticsSessionWillClose();

    /**
     * Method that is called after an event has been tagged
     *
     * @param event                  The name of the event
     * @param attributes             A set of attributes to be associated with this event
     * @param customerValueIncreased The CLV increase associated with this event
     */
    public void localyticsDidTagEvent(String event, Map<String, String> attributes, long customerValueIncreased);
}

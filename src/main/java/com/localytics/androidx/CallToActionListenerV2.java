package com.localytics.androidx;

import android.content.Intent;

/**
 * Implement this interface when you want to know when various interactions with a push message,
 * inbox message or in-app message occur. Extends {@link CallToActionListener} with a notification
 * for deep-links to your app's settings.
 */
@SDK(5.3)
public interface CallToActionListenerV2 extends CallToActionListener
{
    /**
     * Interface notifying that the user has requested a deep-link to your app's settings.
     *
     * @param intent   the intent associated with the deep-link
     * @param campaign original campaign data used by the message prior to rendering
     * @return true to let the deep-link to settings proceed; false to prevent it
     */
    boolean localyticsShouldDeeplinkToSettings(Intent intent, Campaign campaign);

}

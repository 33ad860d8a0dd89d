package com.localytics.android;

import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

/**
 * <p>
 * Extend this class to provide your custom implementation for in-app and push messages, and other event callbacks,
 * then override the methods you wish to customize.
 * </p>
 *
 * @see MessagingListenerV2
 */
@SDK(4.2)
public class MessagingListenerV2Adapter implements MessagingListenerV2
{
    /**
     * Tells the listener that an in-app message with the given campaign is about to be shown
     * to the user.
     * If this method returns false, then the in-app message is not shown.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     *
     * @param campaign The campaign details
     * @return true if the message should be shown. False if it should not
     */
    @Override
    public boolean localyticsShouldShowInAppMessage(@NonNull final InAppCampaign campaign)
    {
        // Showing is the default. This matches what the broker returns when no listener is set, so
        // an adapter subclass that overrides nothing behaves like having no listener.
        return true;
    }

    /**
     * Used to customize the in-app notifications, if they have been set to use configurations. This method is triggered right before an in-app
     * message is shown. It allows you to add dynamic logic to the in-app configurations right before the in-app message is displayed.
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     *
     * @param campaign The {@link InAppCampaign}
     * @param configuration the configuration for this in-app message
     * @return the {@link InAppConfiguration} to use for this in-app message.
     */
    @Override
    @NonNull
    public InAppConfiguration localyticsWillDisplayInAppMessage(@NonNull final InAppCampaign campaign,
                                                                @NonNull final InAppConfiguration configuration)
    {
        // Returns the same configuration object it was given. An override may change it and return
        // it, or return a different one. The broker also falls back to this same object when no
        // listener answers.
        return configuration;
    }

    /**
     * Tells the listener that an in-app message was just displayed to the user.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     */
    @Override
    public void localyticsDidDisplayInAppMessage()
    {
    }

    /**
     * Tells the listener that the in-app message is about to be dismissed.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     */
    @Override
    public void localyticsWillDismissInAppMessage()
    {
    }

    /**
     * Tells the listener that the in-app message was just dismissed.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     */
    @Override
    public void localyticsDidDismissInAppMessage()
    {
    }

    /**
     * Tells the SDK whether it should delay session starts due to in-app messages being displayed.
     *
     * @return True to delay the start of new sessions if an in-app message is visible. False to
     * start new sessions immediately.
     */
    @Override
    public boolean localyticsShouldDelaySessionStartInAppMessages()
    {
        // False means new sessions start immediately. This matches the broker's default when no
        // listener is registered, so overriding is only needed to ask for a delay.
        return false;
    }

    /**
     * Tells the listener that a push notification with the given campaign is about to be shown
     * to the user.
     *
     * If this method returns false, then the push notification is not shown.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     *
     * @param campaign The campaign details
     * @return True if the notification should be shown. False if it should not
     */
    @Override
    public boolean localyticsShouldShowPushNotification(@NonNull final PushCampaign campaign)
    {
        // Every push is shown unless an override says otherwise. This is the same default the
        // broker uses when no listener is set or the call fails.
        return true;
    }

    /**
     * Tells the listener that a places push notification with the given campaign is about to be shown
     * to the user.
     *
     * If this method returns false, then the push notification is not shown.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     *
     * @param campaign The campaign details
     * @return True if the notification should be shown. False if it should not
     */
    @Override
    public boolean localyticsShouldShowPlacesPushNotification(@NonNull final PlacesCampaign campaign)
    {
        // Places pushes are shown by default, matching the broker's fallback for a missing
        // listener.
        return true;
    }

    /**
     * Tells the listener that a places push notification is about to be shown to the user.
     * Editing and returning this {@link NotificationCompat.Builder} allows the developer to modify
     * a fully populated notification builder as they see fit.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     *
     * @param builder The notification builder
     * @param campaign The places campaign itself
     * @return The builder object that will be used to create the notification
     */
    @Override
    @NonNull
    public NotificationCompat.Builder localyticsWillShowPlacesPushNotification(@NonNull final NotificationCompat.Builder builder,
                                                            @NonNull final PlacesCampaign campaign)
    {
        // Returns the prepared places builder untouched. The broker uses this same builder when no
        // listener is set.
        return builder;
    }

    /**
     * Tells the listener that a push notification is about to be shown to the user.
     * Editing and returning this {@link NotificationCompat.Builder} allows the developer to modify
     * a fully populated notification builder as they see fit.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     *
     * @param builder The notification builder
     * @param campaign The push campaign itself
     * @return The builder object that will be used to create the notification
     */
    @Override
    @NonNull
    public NotificationCompat.Builder localyticsWillShowPushNotification(@NonNull final NotificationCompat.Builder builder,
                                                      @NonNull final PushCampaign campaign)
    {
        // Returns the prepared builder untouched. An override must return a non-null builder,
        // because that builder is the one used to create the notification.
        return builder;
    }

    /**
     * Tells the listener that a deeplink is about to be triggered.
     * Override this method to override deeplink behavior.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     *
     * @param url The deeplink url.
     * @return Return true if the SDK should open the deeplink url, or false if the SDK should
     * not open the url.
     */
    @Override
    public boolean localyticsShouldDeeplink(@NonNull final String url)
    {
        // Deeplinks open by default, matching the broker's fallback when there is no listener.
        return true;
    }
}

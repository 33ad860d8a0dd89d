package com.localytics.android;

import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

/**
 * <p>
 * The listener interface for customization of in-app and push messages and overriding of automatic display decisions.
 * </p>
 *
 * <p>To use, extend {@link MessagingListenerV2Adapter} and override the methods you wish to customize.</p>
 */
@SDK(4.2)
public interface MessagingListenerV2 {
    /**
     * Tells the listener that an in-app message with the given campaign is about to be shown
     * to the user.
     * If this method returns false, then the in-app message is not shown.
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     *
     * @param campaign The campaign details
     * @return true if the message should be shown. False if it should not
     */
    boolean localyticsShouldShowInAppMessage(@NonNull InAppCampaign campaign);

    /**
     * <p>Used to customize the in-app notifications, if they have been set to use configurations. This method is triggered right before an in-app
     * message is shown. It allows you to add dynamic logic to the in-app configurations right before the in-app message is displayed.</p>
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     *
     * @param campaign The campaign details
     * @param configuration the configuration for this in-app message.
     * @return the {@link InAppConfiguration} to use for this in-app message.
     */
    @NonNull
    InAppConfiguration localyticsWillDisplayInAppMessage(@NonNull InAppCampaign campaign, @NonNull InAppConfiguration configuration);

    /**
     * Tells the listener that an in-app message was just displayed to the user.
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     */
    void localyticsDidDisplayInAppMessage();

    /**
     * Tells the listener that the in-app message is about to be dismissed.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     */
    void localyticsWillDismissInAppMessage();

    /**
     * Tells the listener that the in-app message was just dismissed.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     */
    void localyticsDidDismissInAppMessage();

    /**
     * Tells the SDK whether it should delay session starts due to in-app messages being displayed.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     *
     * @return True to delay the start of new sessions if an in-app message is visible. False to
     * start new sessions immediately.
     */
    boolean localyticsShouldDelaySessionStartInAppMessages();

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
    boolean localyticsShouldShowPushNotification(@NonNull PushCampaign campaign);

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
    boolean localyticsShouldShowPlacesPushNotification(@NonNull PlacesCampaign campaign);

    /**
     * Tells the listener that a places push notification is about to be shown to the user.
     * Editing and returning this {@link NotificationCompat.Builder} allows the developer to modify
     * a fully populated notification builder as they see fit.
     *
     * This listener is always called on the UI thread. If the app calls this function outside of
     * the UI thread, the UI thread will be used to get the result.
     *
     * @param builder The notification builder
     * @param campaign The Places campaign itself
     * @return The builder object that will be used to create the notification
     */
    @NonNull
    NotificationCompat.Builder localyticsWillShowPlacesPushNotification(@NonNull NotificationCompat.Builder builder, @NonNull PlacesCampaign campaign);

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
    @NonNull
    NotificationCompat.Builder localyticsWillShowPushNotification(@NonNull NotificationCompat.Builder builder, @NonNull PushCampaign campaign);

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
    @SDK(5.0)
    boolean localyticsShouldDeeplink(@NonNull String url);
}

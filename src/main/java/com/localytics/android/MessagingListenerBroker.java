/*
 * Sits between the SDK and the app's messaging listener as a single shared MessagingListenerV2.
 * Each interface method wraps the matching listener call in a LocalyticsFunction and passes it to
 * callSafeListenerOnMainThread. That helper reads the current listener under the lock and runs the
 * call directly on the main thread, or hands it to MainThreadHandler from any other thread. When
 * there is no listener, or the call fails on the main thread, it returns the default. Those
 * defaults match MessagingListenerV2Adapter's behaviour: show messages and deeplinks, do not delay
 * sessions, and pass configurations and builders through unchanged.
 */
package com.localytics.android;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/* package */ final class MessagingListenerBroker implements MessagingListenerV2
{
    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to reach the broker.
     */
    private static MessagingListenerBroker INSTANCE = new MessagingListenerBroker();

    static MessagingListenerBroker getInstance()
    {
        return INSTANCE;
    }

    /**
     * Handles calls made off the main thread, passing each one's default value along with it.
     */
    @NonNull
    private MainThreadHandler mainThreadHandler = new MainThreadHandler();

    // Both devListenerStrong and devListenerWeak must not be accessed without
    // synchronizing on "this"; read them via the getListener() method.
    @Nullable
    private MessagingListenerV2 devListenerStrong;

    /**
     * Starts as an empty reference rather than null, so getListener can call get() without a null
     * check.
     */
    @Nullable
    private WeakReference<MessagingListenerV2> devListenerWeak =
        new WeakReference<>(null);

    private MessagingListenerBroker()
    {
    }

    synchronized void setDevListener(@Nullable final MessagingListenerV2 devListener)
    {
        // If the developer passes in an Activity or other Context-derived class, use
        // a weak reference, so that a closed activity is not kept alive by this reference.
        // If the developer passes in a non-Context, they probably expect it to
        // stick around, so give it a strong reference.
        if (devListener instanceof Context) {
            devListenerWeak = new WeakReference<>(devListener);
            devListenerStrong = null;
        } else {
            // Exactly one of the two fields ends up holding the listener. Passing null clears
            // both, after which every callback returns its default.
            devListenerStrong = devListener;
            devListenerWeak = new WeakReference<>(null);
        }
    }

    /**
     * Calls the given function on the listener. If called from the UI thread, this
     * directly executes on the UI thread. Otherwise, the function is handed to the
     * main thread handler to be executed on the UI thread.
     * @param function the call to make on the listener
     * @param defaultValue the value used when there is no listener or the call fails
     * @param <T> the result type
     * @return The function value, or defaultValue if no listener is set.
     */
    private <T> T callSafeListenerOnMainThread(
            @NonNull final LocalyticsFunction<MessagingListenerV2, T> function,
            @Nullable final T defaultValue) {
        // The listener is read once, before any thread hand-off, so a setDevListener call made in
        // the meantime does not change which listener this call uses.
        final MessagingListenerV2 devListener = getListener();
        if (devListener != null) {
            // Compares this thread's Looper with the main Looper to tell whether the call is
            // already on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    return function.apply(devListener);
                } catch (final Exception e) {
                    Localytics.Log.e("Exception while getting value on main thread", e);
                    return defaultValue;
                }
            } else {
                // The listener call runs outside the broker's lock, so a slow listener does not
                // block setDevListener or other getListener reads.
                return mainThreadHandler.getValue(new Callable<T>() {
                    @Override
                    public T call() throws Exception {
                        return function.apply(devListener);
                    }
                }, defaultValue);
            }
        }
        // Reached only when no listener is set, or a weakly held Context listener has been garbage
        // collected.
        return defaultValue;
    }

    private synchronized MessagingListenerV2 getListener() {
        // The strong reference is checked first; because setDevListener leaves only one field set,
        // the order matters only when both are empty.
        return (devListenerStrong != null ? devListenerStrong : devListenerWeak.get());

    }

    @Override
    public boolean localyticsShouldShowInAppMessage(@NonNull final InAppCampaign campaign) {
        // Defaults to true, so messages are still shown when no listener is set.
        return callSafeListenerOnMainThread(new LocalyticsFunction<MessagingListenerV2, Boolean>() {
            @Override
            public Boolean apply(final MessagingListenerV2 listener) {
                return listener.localyticsShouldShowInAppMessage(campaign);
            }
        }, true);
    }

    @NonNull
    @Override
    public InAppConfiguration localyticsWillDisplayInAppMessage(@NonNull final InAppCampaign campaign,
            @NonNull final InAppConfiguration configuration) {
        // The incoming configuration is the default, so without a listener the message keeps its
        // configuration unchanged.
        return callSafeListenerOnMainThread(new LocalyticsFunction<MessagingListenerV2, InAppConfiguration>() {
            @Override
            public InAppConfiguration apply(final MessagingListenerV2 listener) {
                return listener.localyticsWillDisplayInAppMessage(campaign, configuration);
            }
        }, configuration);
    }

    @Override
    public void localyticsDidDisplayInAppMessage() {
        // Void callbacks pass null as the default and ignore the result; they only deliver the
        // notification.
        callSafeListenerOnMainThread(new LocalyticsFunction<MessagingListenerV2, Void>() {
            @Override
            public Void apply(final MessagingListenerV2 listener) {
                listener.localyticsDidDisplayInAppMessage();
                return null;
            }
        }, null);
    }

    @Override
    public void localyticsWillDismissInAppMessage() {
        callSafeListenerOnMainThread(new LocalyticsFunction<MessagingListenerV2, Void>() {
            @Override
            public Void apply(final MessagingListenerV2 listener) {
                listener.localyticsWillDismissInAppMessage();
                return null;
            }
        }, null);
    }

    @Override
    public void localyticsDidDismissInAppMessage() {
        callSafeListenerOnMainThread(new LocalyticsFunction<MessagingListenerV2, Void>() {
            @Override
            public Void apply(final MessagingListenerV2 listener) {
                listener.localyticsDidDismissInAppMessage();
                return null;
            }
        }, null);
    }

    @Override
    public boolean localyticsShouldDelaySessionStartInAppMessages() {
        // Defaults to false, so without a listener session starts are not delayed.
        return callSafeListenerOnMainThread(new LocalyticsFunction<MessagingListenerV2, Boolean>() {
            @Override
            public Boolean apply(final MessagingListenerV2 listener) {
                return listener.localyticsShouldDelaySessionStartInAppMessages();
            }
        }, false);
    }

    @Override
    public boolean localyticsShouldShowPushNotification(@NonNull final PushCampaign campaign) {
        return callSafeListenerOnMainThread(new LocalyticsFunction<MessagingListenerV2, Boolean>() {
            @Override
            public Boolean apply(final MessagingListenerV2 listener) {
                return listener.localyticsShouldShowPushNotification(campaign);
            }
        }, true);
    }

    @Override
    public boolean localyticsShouldShowPlacesPushNotification(@NonNull final PlacesCampaign campaign) {
        return callSafeListenerOnMainThread(new LocalyticsFunction<MessagingListenerV2, Boolean>() {
            @Override
            public Boolean apply(final MessagingListenerV2 listener) {
                return listener.localyticsShouldShowPlacesPushNotification(campaign);
            }
        }, true);
    }

    @NonNull
    @Override
    public NotificationCompat.Builder localyticsWillShowPlacesPushNotification(@NonNull final NotificationCompat.Builder builder,
            @NonNull final PlacesCampaign campaign) {
        // Returns the same builder it was given when no listener answers, so the notification is
        // built exactly as prepared.
        return callSafeListenerOnMainThread(new LocalyticsFunction<MessagingListenerV2, NotificationCompat.Builder>() {
            @Override
            public NotificationCompat.Builder apply(final MessagingListenerV2 listener) {
                return listener.localyticsWillShowPlacesPushNotification(builder, campaign);
            }
        }, builder);
    }

    @NonNull
    @Override
    public NotificationCompat.Builder localyticsWillShowPushNotification(@NonNull final NotificationCompat.Builder builder,
            @NonNull final PushCampaign campaign) {
        return callSafeListenerOnMainThread(new LocalyticsFunction<MessagingListenerV2, NotificationCompat.Builder>() {
            @Override
            public NotificationCompat.Builder apply(final MessagingListenerV2 listener) {
                return listener.localyticsWillShowPushNotification(builder, campaign);
            }
        }, builder);
    }

    @Override
    public boolean localyticsShouldDeeplink(@NonNull final String url) {
        // Defaults to true, so the SDK opens deeplinks unless a listener says otherwise.
        return callSafeListenerOnMainThread(new LocalyticsFunction<MessagingListenerV2, Boolean>() {
            @Override
            public Boolean apply(final MessagingListenerV2 listener) {
                return listener.localyticsShouldDeeplink(url);
            }
        }, true);
    }
}

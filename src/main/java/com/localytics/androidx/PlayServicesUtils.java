/*
 * Probes the classpath once, when the class loads, for optional Google and AndroidX libraries, and
 * exposes the results as feature checks. Attribution also needs Play Services to report success on
 * the device. collectAttributionId opens an InstallReferrer connection and hands back either the
 * referrer string or a retry flag through the two callbacks. scheduleBackgroundTask and
 * cancelBackgroundTask wrap WorkManager, and one tag serves as the unique-work name, the work tag
 * and an input value.
 */
package com.localytics.androidx;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.UiThread;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Set;

class PlayServicesUtils {

    /**
     * Set once in the static initializer below, so each flag stays fixed for the life of the
     * process.
     */
    private static final boolean GCM_IN_CLASSPATH;
    private static final boolean FCM_IN_CLASSPATH;
    private static final boolean LOCATION_IN_CLASSPATH;
    private static final boolean ADVERTISING_IN_CLASSPATH;
    private static final boolean ATTRIBUTION_IN_CLASSPATH;
    private static final boolean WORK_MANAGER_IN_CLASSPATH;
    private static final boolean GPS_IN_CLASSPATH;

    static {
        // One scratch variable is reused by every probe. Catching Throwable treats linkage and
        // initializer errors like a missing class, so a broken dependency yields false instead of
        // failing class loading.
        boolean temp;
        try {
            Class.forName("com.google.android.gms.gcm.GcmNetworkManager");
            temp = true;
        } catch (Throwable t) {
            temp = false;
        }
        GCM_IN_CLASSPATH = temp;

        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            temp = true;
        } catch (Throwable t) {
            temp = false;
        }
        FCM_IN_CLASSPATH = temp;

        try {
            Class.forName("com.google.android.gms.location.LocationServices");
            temp = true;
        } catch (Throwable t) {
            temp = false;
        }
        LOCATION_IN_CLASSPATH = temp;

        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            temp = true;
        } catch (Throwable t) {
            temp = false;
        }
        ADVERTISING_IN_CLASSPATH = temp;

        try {
            Class.forName("com.android.installreferrer.api.InstallReferrerClient");
            temp = true;
        } catch (Throwable t) {
            temp = false;
        }
        ATTRIBUTION_IN_CLASSPATH = temp;

        try {
            Class.forName("androidx.work.Worker");
            temp = true;
        } catch (Throwable t) {
            temp = false;
        }
        WORK_MANAGER_IN_CLASSPATH = temp;

        try {
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            temp = true;
        } catch (Throwable t) {
            temp = false;
        }
        GPS_IN_CLASSPATH = temp;
    }

    static boolean isLocationAvailable() {
        return LOCATION_IN_CLASSPATH;
    }

    /**
     * Because && short-circuits, the device check is skipped when the referrer library is absent.
     */
    static boolean isAttributionAvailable(Context appContext) {
        return ATTRIBUTION_IN_CLASSPATH && isPlayServicesAvailableOnDevice(appContext);
    }

    static boolean isGCMAvailable() {
        return GCM_IN_CLASSPATH;
    }

    static boolean isFCMAvailable() {
        return FCM_IN_CLASSPATH;
    }

    static boolean isAdvertisingAvailable() {
        return ADVERTISING_IN_CLASSPATH;
    }

    static boolean isWorkManagerAvailable() {
        return WORK_MANAGER_IN_CLASSPATH;
    }

    /**
     * GoogleApiAvailability is touched only after its class was found. Any result other than
     * SUCCESS, such as an update being required, counts as unavailable.
     */
    private static boolean isPlayServicesAvailableOnDevice(Context appContext) {
        if (GPS_IN_CLASSPATH) {
            GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
            return instance.isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS;
        }

        return false;
    }

    /**
     * The result arrives later through the listener, not on return. When attribution is
     * unavailable, the method logs and neither callback fires.
     */
    @UiThread
    static void collectAttributionId(Context context, final Logger logger,
                                     final LocalyticsConsumer<String> onSuccess,
                                     final LocalyticsConsumer<Boolean> onFailure) {

        if (!PlayServicesUtils.isAttributionAvailable(context)) {
            logger.log(Logger.LogLevel.DEBUG, "The Android InstallReferrer library is unavailable, suppressing check for Attribution ID");
            return;
        }

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    // response stays null only when getInstallReferrer itself throws. A throw
                    // after the details were read, for instance from onSuccess, reaches no failure
                    // callback.
                    ReferrerDetails response = null;
                    try {
                        response = referrerClient.getInstallReferrer();
                        onSuccess.consume(response.getInstallReferrer());
                    } catch (Throwable t) {
                        logger.log(Logger.LogLevel.ERROR, "Failed to collect attribution id with error", t);
                        // A referrer that could not be read is a failure worth retrying.
                        if (response == null) {
                            onFailure.consume(true);
                        }
                    }
                } else {
                    logger.log(Logger.LogLevel.DEBUG, "Failed to collect attribution id");
                    // Only transient service failures are worth retrying
                    final boolean shouldRetry = responseCode == InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE ||
                            responseCode == InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED;
                    onFailure.consume(shouldRetry);
                }
                // Reached after both branches, including after an exception caught above, so the
                // client is always released once setup finishes.
                referrerClient.endConnection();
            }

            // A disconnect after setup is ignored, so no reconnect or callback follows.
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * The work needs a network connection but not charging. With REPLACE, scheduling the same tag
     * again swaps out a pending request rather than adding a second one.
     */
    static void scheduleBackgroundTask(String tag, Bundle bundle, Logger logger) {
        if (PlayServicesUtils.isWorkManagerAvailable()) {
            Constraints uploadConstraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresCharging(false)
                    .build();

            OneTimeWorkRequest uploadTask = new OneTimeWorkRequest.Builder(BackgroundService.class)
                    .setConstraints(uploadConstraints)
                    .addTag(tag)
                    .setInputData(convertBundleToData(bundle, tag))
                    .build();

            WorkManager.getInstance().enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, uploadTask);
        } else {
            // Without WorkManager, the task is dropped after this log, and the caller gets no
            // other signal.
            logger.log(Logger.LogLevel.ERROR, String.format("Unable to schedule task %s. Task failed due to %s", tag, "WorkManager not imported or unavailable on this device."));
        }
    }

    /**
     * Matches the addTag call in scheduleBackgroundTask, so the id must be the tag used there.
     */
    static void cancelBackgroundTask(String taskId) {
        if (PlayServicesUtils.isWorkManagerAvailable()) {
            WorkManager.getInstance().cancelAllWorkByTag(taskId);
        }
    }

    /**
     * Data.Builder.put accepts only types that Data can hold, such as primitives, strings and
     * their arrays, so any other bundle value makes it throw IllegalArgumentException.
     */
    private static Data convertBundleToData(final Bundle bundle, final String tag) {
        final Data.Builder builder = new Data.Builder();
        final Set<String> keys = bundle.keySet();
        for (String key : keys) {
            builder.put(key, bundle.get(key));
        }

        // Written after the bundle entries, so it overwrites any bundle key equal to
        // BackgroundService.TAG.
        builder.putString(BackgroundService.TAG, tag);
        return builder.build();
    }
}

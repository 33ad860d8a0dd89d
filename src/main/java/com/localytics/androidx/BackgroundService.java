/*
 * Runs one-off background jobs scheduled through WorkManager, choosing the job from the string
 * stored under the TAG key of the worker's input data. doWork matches that value against three
 * task constants and reads the extra input each job needs: coordinates for geofence swapping, and
 * URL, last-modified time and schema version for geofence download. Each job is handed to the
 * LocalyticsManager singleton, and its boolean answer becomes success or failure, so the shown
 * code never returns a retry result.
 */
package com.localytics.androidx;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * BackgroundService is the core class responsible for handling background tasks
 * in the SDK
 */
@SDK(4.4)
public  class BackgroundService extends Worker {
    /**
     * Input-data key whose value names the job; whoever schedules this worker must store one of
     * the TAG_TASK constants under it.
     */
    public static final String TAG = "tag";
    static final String  GEOFENCE_LOCATION_KEY = "location";
    static final String  GEOFENCE_LOCATION_LAT_KEY = "lat";
    static final String  GEOFENCE_LOCATION_LONG_KEY = "lng";
    static final String  GEOFENCE_DOWNLOAD_LAST_MODIFIED_KEY = "last_modified";
    static final String  GEOFENCE_DOWNLOAD_URL_KEY = "download_url";
    static final String  GEOFENCE_DOWNLOAD_SCHEMA_VERSION_KEY = "schema_version";
    /**
     * Matched with equals in doWork, so a scheduled value must equal one of these strings exactly,
     * case included.
     */
    static final String  TAG_TASK_ONEOFF_GEOFENCE_SWAPPING = "TAG_TASK_ONEOFF_GEOFENCE_SWAPPING";
    static final String  TAG_TASK_ONEOFF_GEOFENCE_DOWNLOAD = "TAG_TASK_ONEOFF_GEOFENCE_DOWNLOAD";
    static final String  TAG_TASK_ONEOFF_MANIFEST_UPDATE = "TAG_TASK_ONEOFF_MANIFEST_UPDATE";
    public BackgroundService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String tag = getInputData().getString(TAG);
        Logger.get().log(Logger.LogLevel.INFO, "Background Service woken up for tag: " + tag);
        // A missing tag (getString gives null) or an empty one fails at once, which also keeps the
        // equals calls below from running on null.
        if(TextUtils.isEmpty(tag)) {
            return Result.failure();
        } else if(tag.equals(TAG_TASK_ONEOFF_GEOFENCE_SWAPPING)) {
            // Missing coordinates default to 0.
            double lat = getInputData().getDouble(GEOFENCE_LOCATION_LAT_KEY, 0);
            double lng = getInputData().getDouble(GEOFENCE_LOCATION_LONG_KEY, 0);
            // Only latitude and longitude are set, so this Location carries no time, accuracy or
            // altitude.
            Location exitedGeofenceLocation = new Location("com.localytics.android");
            exitedGeofenceLocation .setLatitude(lat);
            exitedGeofenceLocation .setLongitude(lng);
            return updateGeofences(exitedGeofenceLocation);
        } else if(tag.equals(TAG_TASK_ONEOFF_GEOFENCE_DOWNLOAD)) {
            // getString gives null when no URL was supplied, and that null is passed on unchanged;
            // the time and schema version fall back to 0 when absent.
            String downloadUrl = getInputData().getString(GEOFENCE_DOWNLOAD_URL_KEY);
            long lastModifiedTime = getInputData().getLong(GEOFENCE_DOWNLOAD_LAST_MODIFIED_KEY, 0);
            int schemaVersion = getInputData().getInt(GEOFENCE_DOWNLOAD_SCHEMA_VERSION_KEY, 0);
            return downloadGeofences(downloadUrl, lastModifiedTime, schemaVersion);
        } else if(tag.equals(TAG_TASK_ONEOFF_MANIFEST_UPDATE)) {
            return updateManifest();
        }
        // Any other non-empty tag also ends as failure.
        return Result.failure();
    }


    /**
     * Each helper runs its manager call synchronously on this worker's background thread and maps
     * false to Result.failure, which marks the work as failed rather than asking WorkManager to
     * retry it.
     */
    private Result updateGeofences(Location exitedGeofenceLocation) {
        boolean success =  LocalyticsManager.getInstance().updateMonitoredGeofences(exitedGeofenceLocation);
        if (success) {
            return Result.success();
        }
        return Result.failure();
    }

    private Result downloadGeofences(String downloadUrl, long lastModifiedTime, int schemaVersion) {
        boolean success =LocalyticsManager.getInstance().downloadGeofences(downloadUrl, lastModifiedTime, schemaVersion);
        if (success) {
            return Result.success();
        }
        return Result.failure();
    }

    private Result updateManifest() {
        boolean success = LocalyticsManager.getInstance().updateManifestDeliveryForLocationChange();
        if (success) {
            return Result.success();
        }
        return Result.failure();
    }
}

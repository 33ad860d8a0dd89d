/*
 * Builds structured live-log records for location and geofence activity and passes them to the
 * inherited liveLog as JSON text. One shared instance is created lazily by get and reused
 * afterward. Each logging method builds an object with a "type" category ("location" for
 * monitoring and registration, "places" for geofence triggers), a readable "text" and usually a
 * "metadata" object, then serializes it. Construction failures are caught and reported through log
 * at ERROR level rather than thrown. logGeofenceURL is the one exception: it sends a state-change
 * map to the delegate instead of a live log.
 */
package com.localytics.androidx;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Our logger brand is, 'yet another annoyingly specific logger'
 */
class LocationLogger extends Logger {

    /**
     * Holds the shared logger; it stays null until the first call to get.
     */
    private static LocationLogger INSTANCE;

    /**
     * Creates the instance on the first call only; later calls return it and ignore their delegate
     * argument, so the delegate passed first stays bound.
     */
    static LocationLogger get(@NonNull final LocalyticsDelegate delegate) {
        if (INSTANCE == null) {
            INSTANCE = new LocationLogger(delegate);
        }

        return INSTANCE;
    }

    /**
     * Private so that instances come only through get; the true flag is passed to the Logger
     * constructor unchanged.
     */
    private LocationLogger(@NonNull final LocalyticsDelegate delegate) {
        super(delegate, true);
    }

    /**
     * Records a monitoring toggle. The text depends on enabled, e.g. false gives "Location
     * monitoring disabled in SDK", and source and persistence are copied as given into metadata. A
     * JSONException is caught and logged, so callers never see it; every method below except
     * logGeofenceURL follows the same pattern.
     */
    void logSetLocationMonitoringEnabled(
            final boolean enabled,
            @NonNull final String source,
            @NonNull final String persistence) {
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "location");
            eventObject.put("text", String.format("Location monitoring %s in SDK", enabled ? "enabled" : "disabled"));
            final JSONObject metaData = new JSONObject();
            metaData.put("enabled", enabled);
            metaData.put("source", source);
            metaData.put("persistence", persistence);
            eventObject.put("metadata", metaData);
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logLocationUpdatesRequested() {
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "location");
            eventObject.put("text", "Localytics SDK requested for location updates");
            final JSONObject metaData = new JSONObject();
            // The backgrounded flag is always true; nothing in this method reads app state to set
            // it.
            metaData.put("backgrounded", true);
            eventObject.put("metadata", metaData);
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Carries no metadata; the permission cause appears only in the text.
     */
    void logFailedLocationRequest() {
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "location");
            eventObject.put("text", "Request for location updates failed; Location permissions were not accepted");
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logLocationUpdatesStopped() {
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "location");
            eventObject.put("text", "Location updates have stopped");
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Coordinates are formatted with %s, so a double such as 40.7 prints as 40.7 rather than with
     * fixed decimals; the same values go into metadata under "lat" and "long".
     */
    void logLocationChanged(final double latitude, final double longitude) {
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "location");
            eventObject.put("text", String.format("Location updated to (%s, %s)", latitude, longitude));
            final JSONObject metaData = new JSONObject();
            metaData.put("lat", latitude);
            metaData.put("long", longitude);
            eventObject.put("metadata", metaData);
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logGeofencesAdded(@NonNull final List<CircularRegion> regions) {
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "location");

            // Collects unique ids in list order. The same array feeds both the text and the
            // metadata, so an empty list yields "Started monitoring geofences []" and an empty
            // geofences array.
            final JSONArray jsonArray = new JSONArray();
            for (final CircularRegion region : regions) {
                jsonArray.put(region.getUniqueId());
            }
            eventObject.put("text", String.format("Started monitoring geofences %s", jsonArray.toString()));
            final JSONObject metaData = new JSONObject();
            metaData.put("geofences", jsonArray);
            eventObject.put("metadata", metaData);
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Mirrors logGeofencesAdded but adds a failure marker and the message from the Play services
     * Status.
     */
    void failedToAddGeofences(@NonNull final List<CircularRegion> regions, @NonNull final Status status) {
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "location");

            final JSONArray jsonArray = new JSONArray();
            for (final CircularRegion region : regions) {
                jsonArray.put(region.getUniqueId());
            }
            eventObject.put("text", String.format("Failed to start monitoring geofences %s", jsonArray.toString()));
            final JSONObject metaData = new JSONObject();
            metaData.put("geofences", jsonArray);
            // The "start" marker lets consumers tell an add failure from a remove failure, which
            // uses "stop" under the same key.
            metaData.put("type", "start");
            // If the Status has no message, JSONObject.put with a null value leaves the "error"
            // key absent rather than writing null.
            metaData.put("error", status.getStatusMessage());
            eventObject.put("metadata", metaData);
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Same shape as logGeofencesAdded; the array is serialized once into regionString for the
     * text.
     */
    void logGeofencesRemoved(@NonNull final List<CircularRegion> geofencesToRemove) {
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "location");
            final JSONArray jsonArray = new JSONArray();
            for (final CircularRegion region : geofencesToRemove) {
                jsonArray.put(region.getUniqueId());
            }
            final String regionString = jsonArray.toString();
            eventObject.put("text", String.format("Stopped monitoring geofences %s", regionString));
            final JSONObject metaData = new JSONObject();
            metaData.put("geofences", jsonArray);
            eventObject.put("metadata", metaData);
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void failedToRemoveGeofences(@NonNull final List<CircularRegion> geofencesToRemove, @NonNull final Status status) {
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "location");
            final JSONArray jsonArray = new JSONArray();
            for (final CircularRegion region : geofencesToRemove) {
                jsonArray.put(region.getUniqueId());
            }
            eventObject.put("text", String.format("Failed to stop monitoring geofences %s", jsonArray.toString()));
            final JSONObject metaData = new JSONObject();
            metaData.put("geofences", jsonArray);
            // Pairs with the "start" marker in failedToAddGeofences; the error field follows the
            // same null rule.
            metaData.put("type", "stop");
            metaData.put("error", status.getStatusMessage());
            eventObject.put("metadata", metaData);
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Log that a geofence event was triggered
     *
     * @param region Geofence that was triggered
     * @param event  Region event that was seen
     */
    void logGeofenceEvent(@NonNull final Region region, @NonNull final Region.Event event) {
        try {
            final JSONObject eventObject = new JSONObject();
            // Trigger records use the "places" category instead of "location", and event.name
            // supplies the label in both text and metadata.
            eventObject.put("type", "places");
            eventObject.put("text", String.format("Geofence %s triggered for geofence '%s'", event.name, region.getUniqueId()));
            final JSONObject metaData = new JSONObject();
            metaData.put("geofence", region.getUniqueId());
            metaData.put("event", event.name);
            eventObject.put("metadata", metaData);
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The reason text comes from getSuppressionReason. The metadata carries the raw timings plus
     * the configured minimum and maximum dwell times, read from the LocalyticsConfiguration
     * singleton at call time, so a consumer can check the comparison.
     */
    void logGeofenceEventSuppressed(@NonNull final Region region, @NonNull final Region.Event event, final long enteredTimeMillis, final long dwellTimeMillis) {
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "places");
            eventObject.put("text", String.format(
                    "Geofence %s trigger suppressed for geofence '%s'; %s",
                    event.name,
                    region.getUniqueId(),
                    getSuppressionReason(event, dwellTimeMillis)));
            final JSONObject metaData = new JSONObject();
            metaData.put("geofence", region.getUniqueId());
            metaData.put("event", event.name);
            metaData.put("enter_time", enteredTimeMillis);
            metaData.put("dwell_time", dwellTimeMillis);
            metaData.put("min_dwell_time", LocalyticsConfiguration.getInstance().getMinRegionDwellTime());
            metaData.put("max_dwell_time", LocalyticsConfiguration.getInstance().getMaxRegionDwellTime());
            eventObject.put("metadata", metaData);
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logGeofenceEventTagged(@NonNull final Region region,
                                final boolean enter,
                                final long dwellTimeMs) {
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "places");
            final String event = enter ? "enter" : "exit";
            eventObject.put("text", String.format(
                    "Geofence %s event tagged for geofence '%s'",
                    event,
                    region.getUniqueId()));
            final JSONObject metaData = new JSONObject();
            metaData.put("geofence", region.getUniqueId());
            metaData.put("event", event);
            // Only exit records get the dwell time; enter records omit the key. This key is
            // camelCase "dwellTime", unlike "dwell_time" in the suppressed record.
            if (!enter) {
                metaData.put("dwellTime", dwellTimeMs);
            }
            eventObject.put("metadata", metaData);
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Uses the same enter/exit mapping as logGeofenceEventTagged and repeats the event word in the
     * text, e.g. "...; Analytics disabled for exit events".
     */
    void logGeofenceEventAnalyticsDisabled(@NonNull final Region region, final boolean enter) {
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "places");
            final String event = enter ? "enter" : "exit";
            eventObject.put("text", String.format(
                    "Geofence %s event suppressed for geofence '%s'; Analytics disabled for %s events",
                    event,
                    region.getUniqueId(),
                    event));
            final JSONObject metaData = new JSONObject();
            metaData.put("geofence", region.getUniqueId());
            metaData.put("event", event);
            eventObject.put("metadata", metaData);
            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Log that we have set a new URL for downloading geofences
     *
     * @param geofenceDownloadUrl New URL
     */
    void logGeofenceURL(@Nullable final String geofenceDownloadUrl) {
        // Skips live logging and hands a one-entry map to the delegate's logStateChange. HashMap
        // accepts a null value, so clearing the URL still produces the entry, holding null.
        final Map<String, Object> stateChange = new HashMap<>();
        stateChange.put("places_geofences_url", geofenceDownloadUrl);
        delegate.logStateChange(stateChange);
    }

    /**
     * Chooses the explanation by event type. ENTER is always put down to throttling; any other
     * event compares the dwell time only against the configured minimum, never the maximum.
     */
    @NonNull
    private String getSuppressionReason(@NonNull final Region.Event event, final long dwellTimeMillis) {
        final long minDwellTime = LocalyticsConfiguration.getInstance().getMinRegionDwellTime();
        // Example: with a minimum of 5000 ms, a dwell of 8000 gives "Dwell time was too long" and
        // 3000 gives "too short". Exactly 5000 also gives "short" because the comparison is
        // strict.
        return event == Region.Event.ENTER
                ? "Too many geofencing events have been received within the throttle time"
                : "Dwell time was too " + (minDwellTime < dwellTimeMillis ? "long" : "short");
    }
}

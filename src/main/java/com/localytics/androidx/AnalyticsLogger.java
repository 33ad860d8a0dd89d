package com.localytics.androidx;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics class responsible for logging remote status to the log service
 */
class AnalyticsLogger extends Logger {
    /**
     * Shared instance, created on the first get() call.
     */
    private static AnalyticsLogger INSTANCE;

    static AnalyticsLogger get(LocalyticsDelegate delegate) {
        // Later calls return the first instance, and the delegate passed to them is ignored.
        if (INSTANCE == null) {
            INSTANCE = new AnalyticsLogger(delegate);
        }

        return INSTANCE;
    }

    @VisibleForTesting
    AnalyticsLogger(LocalyticsDelegate delegate) {
        super(delegate, true);
    }

    /**
     * Log a custom event
     *
     * @param eventName   The event name passed in
     * @param attributes  The attributes passed in
     * @param clv         The value to be added to the Customer Lifetime Value
     * @param blockedFrom The source reported along with the event
     */
    void logEvent(String eventName, Map<String, String> attributes, long clv, String blockedFrom) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "event");
            // A null event name is rendered as 'null' in this text.
            obj.put("text", String.format("Tagged Event '%s'", eventName));

            JSONObject metadata = new JSONObject();
            metadata.put("event_name", eventName);
            // Null attributes store a null value, which org.json treats as removing the key, so
            // "attributes" is then absent from the metadata.
            metadata.put("attributes", attributes == null ? null : new JSONObject(attributes));
            metadata.put("clv", clv);
            metadata.put("source", blockedFrom);

            obj.put("metadata", metadata);
            liveLog(obj.toString());
        } catch (JSONException e) {
            // Any failure while building the JSON is only logged; no live log entry is sent.
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Notify the logger a session has opened
     *
     * @param isFirstSession    true if this is firstSession
     * @param isUpgradeSession  true if this is upgrading
     * @param isResumingSession true if this is a resume
     */
    void logOpenSession(boolean isFirstSession, boolean isUpgradeSession, boolean isResumingSession) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "session");
            obj.put("text", "Session Opened");

            JSONObject metadata = new JSONObject();
            metadata.put("is_open", true);
            metadata.put("is_first", isFirstSession);
            metadata.put("is_upgrade", isUpgradeSession);
            metadata.put("is_resume", isResumingSession);

            obj.put("metadata", metadata);
            liveLog(obj.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Log that the session was closed, passing in session criteria
     *
     * @param isPartialSession true if the close was only queued, false if it is a true close
     * @param isFirstSession   true if this is a firstSession
     * @param isUpgradeSession true if this is upgrading
     * @param screenFlow       the array JSONArray holding the screen flow
     */
    void logClosedSession(boolean isPartialSession, boolean isFirstSession, boolean isUpgradeSession, @NonNull JSONArray screenFlow) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "session");
            // The text becomes "Session Close Queued" for a partial close and "Session Closed" for
            // a true close.
            obj.put("text", String.format("Session Close%s", isPartialSession ? " Queued" : "d"));

            JSONObject metadata = new JSONObject();
            metadata.put("is_open", false);
            // Stores the inverse of isPartialSession, so a queued close reports false here.
            metadata.put("is_trueClose", !isPartialSession);
            metadata.put("is_first", isFirstSession);
            metadata.put("is_upgrade", isUpgradeSession);
            // The caller's JSONArray is placed into the metadata as is; it is not copied here.
            metadata.put("screens", screenFlow);

            obj.put("metadata", metadata);
            liveLog(obj.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Notify the logger that the client called registerPush
     */
    void logRegisterPushCalled() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "push");
            obj.put("text", "registerPush called");

            liveLog(obj.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Log a push token refresh
     *
     * @param token The push token obtained
     */
    void logPushToken(String token) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "push");
            obj.put("text", "Push token retrieved");

            JSONObject metadata = new JSONObject();
            metadata.put("push_token", token);

            obj.put("metadata", metadata);
            liveLog(obj.toString());

            // The state change follows the live log in the same try block. If building the JSON
            // throws, the token is not reported as a state change either.
            Map<String, Object> tokenMap = new HashMap<>();
            tokenMap.put("push_token", token);
            delegate.logStateChange(tokenMap);
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Log failure to fetch a push token
     */
    void failedToRetrievePushToken() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "push");
            obj.put("text", "Failed to retrieve push token");

            liveLog(obj.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Log the client has disabled/enabled notifications
     *
     * @param notificationsDisabled true if the client has disabled or false if enabled
     */
    void logNotificationsDisabled(boolean notificationsDisabled) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "push");
            obj.put("text", String.format("Notifications %s by the client", notificationsDisabled ? "disabled" : "enabled"));

            liveLog(obj.toString());

            Map<String, Object> notificationsMap = new HashMap<>();
            // As with the push token, this state change is skipped when the JSON for the live log
            // cannot be built.
            notificationsMap.put("notifications_disabled", notificationsDisabled);
            delegate.logStateChange(notificationsMap);
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Notify the logger the identifiers were changed
     *
     * @param identifiers The current identifiers
     * @param customerId  The current customer id
     */
    void logIdentifiersChanged(@NonNull Map<String, String> identifiers, String customerId) {
        // Identifier changes go only to the state change log; no live log entry is sent.
        Map<String, Object> identifierMap = new HashMap<>();
        identifierMap.put("identifiers", identifiers);
        identifierMap.put("customer_id", customerId);

        delegate.logStateChange(identifierMap);
    }

    /**
     * Notify the logger the custom dimensions were changed
     *
     * @param customDimensions The custom keys/values set
     */
    void logCustomDimensionChanged(@NonNull Map<Integer, String> customDimensions) {
        // The Integer keys are passed through unchanged inside the map.
        Map<String, Object> dimensionMap = new HashMap<>();
        dimensionMap.put("custom_dimensions", customDimensions);

        delegate.logStateChange(dimensionMap);
    }
}

/*
 * Builds live-log entries describing profile attribute operations, through one lazily created
 * shared logger. logProfileEvent puts together a JSON object with type "profile", readable text
 * from generateText and a metadata object whose attribute value passes through convertValueToJson.
 * It then sends the serialized string to liveLog from Logger. If building the JSON fails, nothing
 * is sent and the error is logged instead.
 */
package com.localytics.androidx;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logger for ProfileHandler events
 */
@SuppressWarnings("javadoc")
class ProfilesLogger extends Logger
{
    /**
     * Created on the first call to get and returned by every later call.
     */
    private static ProfilesLogger INSTANCE;

    /**
     * Get the single instance of ProfilesLogger
     *
     * @param delegate LocalyticsDelegate
     * @return single instance of ProfilesLogger
     */
    @NonNull
    static ProfilesLogger get(@NonNull final LocalyticsDelegate delegate)
    {
        // Once the instance exists, the delegate given to later calls is ignored.
        if (INSTANCE == null)
        {
            INSTANCE = new ProfilesLogger(delegate);
        }

        return INSTANCE;
    }

    @VisibleForTesting
    ProfilesLogger(@NonNull final LocalyticsDelegate delegate)
    {
        super(delegate, true);
    }

    /**
     * Send a profile operation to the live log
     *
     * @param profileAction Type of ProfileOperation
     * @param attribute Attribute for event
     * @param value Value of attribute
     * @param scope Scope
     * @param source Event source
     */
    void logProfileEvent(@NonNull final ProfilesHandler.ProfileOperation profileAction, @NonNull final String attribute, @Nullable final Object value, @NonNull final String scope, @NonNull final String source) {
        // Any JSONException from a put abandons the whole entry, so no partial event reaches the
        // live log.
        try {
            final JSONObject eventObject = new JSONObject();
            eventObject.put("type", "profile");
            eventObject.put("text", generateText(profileAction, attribute, value));

            final JSONObject metaData = new JSONObject();
            metaData.put("action", profileAction.getOperationString());
            metaData.put("attribute_name", attribute);
            // Sets become a JSONArray and other values are stored unchanged; with org.json,
            // putting a null value leaves attribute_value out of the metadata.
            metaData.put("attribute_value", convertValueToJson(value));
            metaData.put("scope", scope);
            metaData.put("source", source);
            eventObject.put("metadata", metaData);

            liveLog(eventObject.toString());
        } catch (JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    @NonNull
    private String generateText(@NonNull final ProfilesHandler.ProfileOperation profileAction, @NonNull final String attribute, @Nullable final Object value) {
        String text = "";
        // A null value prints as empty quotes, for example "Profile value '' set for 'age'".
        String valueString = value == null ? "" : value.toString();
        // A set is shown as JSON array text, for example {1, 2} gives "[1,2]", in the set's
        // iteration order.
        if (value instanceof Set) {
            final JSONArray jsonArray = new JSONArray();
            for (final Object o : (Set)value) {
                jsonArray.put(o);
            }
            valueString = jsonArray.toString();
        }

        // Any operation not listed here leaves the text empty.
        switch (profileAction) {
            case ASSIGN:
                text = String.format("Profile value '%s' set for '%s'", valueString, attribute);
                break;
            case SETADD:
                text = String.format("Profile values '%s' added to '%s'", valueString, attribute);
                break;
            case SETREMOVE:
                text = String.format("Profile values '%s' removed from '%s'", valueString, attribute);
                break;
            case DELETE:
                text = String.format("Profile attribute '%s' has been deleted", attribute);
                break;
            case INCREMENT:
                // The wording depends on intValue, so 0.5 truncates to 0 and reads "decremented by
                // 0.5", while -3 reads "decremented by -3" because the raw value is printed.
                if (value instanceof Number) {
                    final Number valueNum = (Number)value;
                    text = String.format("Profile attribute '%s' has been %s by %s", attribute, valueNum.intValue() > 0 ? "incremented" : "decremented", value);
                } else {
                    text = String.format("Profile attribute '%s' has been incremented", attribute);
                }
                break;
        }

        return text;
    }

    @Nullable
    private Object convertValueToJson(@Nullable final Object value) {
        Object json = value;
        // Uses the same set-to-array conversion as generateText, so the text and the metadata show
        // the same values.
        if (value instanceof Set) {
            final JSONArray jsonArray = new JSONArray();
            for (final Object o : (Set)value) {
                jsonArray.put(o);
            }
            json = jsonArray;
        }

        return json;
    }
}

/*
 * Parses one campaign object from server JSON into validated fields plus a list of per-creative
 * parsers. Each creative can then be flattened with the campaign fields into a Map or a
 * ContentValues row. Three factories cover normal server data, live test-mode links and silent
 * pushes. The test-mode and silent-push factories fill display_events and expiration before
 * calling the shared constructor. All three log a JSONException and return null. The constructor
 * rejects a zero campaign id, an empty rule name, or an expiration already past unless test mode
 * is on. setRuleId supplies the _id that getMap reports, while getContentValues takes its key as a
 * parameter.
 */
package com.localytics.androidx;

import android.content.ContentValues;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign fields as parsed from the server's JSON.
 */
final class InAppCampaignJson
{
    /**** Database fields */
    private int ruleId;

    /**** JSON fields */
    private final int campaignId;
    private final String ruleName;
    private final int expiration;
    private final int qualificationTime;
    private final JSONArray eventNames;
    private final int version;
    private final int startTime;
    private final int displaySeconds;
    private final int displaySession;
    @Nullable private final String devices;
    private final boolean internetRequired;
    private final int schemaVersion;

    @Nullable private final JSONArray conditions;
    @Nullable private final JSONObject frequencyCapping;

    /**** Creative fields */
    private final List<InAppCreativeJson> creatives = new ArrayList<>();


    @Nullable
    static InAppCampaignJson fromJson(@NonNull final JSONObject json, final int schemaVersion, @NonNull final LocalyticsDelegate localyticsDelegate, Logger logger)
    {
        try
        {
            return new InAppCampaignJson(json, schemaVersion, localyticsDelegate, logger);
        }
        catch (JSONException e)
        {
            logger.log(Logger.LogLevel.ERROR, "JSONException while creating InAppCampaignJson", e);
            return null;
        }
    }

    /**
     * Creates a campaign from a test mode link
     *
     * @param json The json returned from the server
     */
    @Nullable
    static InAppCampaignJson fromLiveTestModeLink(@NonNull final JSONObject json, @NonNull final LocalyticsDelegate localyticsDelegate, Logger logger)
    {
        try
        {
            // Test-mode links always overwrite these keys with an empty trigger list and
            // expiration -1, and use schema version -1. Because -1 is below the current time, the
            // constructor accepts such a link only while test mode is enabled; otherwise this
            // returns null.
            json.put("display_events", new JSONArray());
            json.put("expiration", -1);
            return new InAppCampaignJson(json, -1, localyticsDelegate, logger);
        }
        catch (JSONException e)
        {
            logger.log(Logger.LogLevel.ERROR, "JSONException while creating InAppCampaignJson", e);
            return null;
        }
    }

    /**
     * Creates an in-app campaign from the data bundled in the silent push.
     *
     * @param json The json returned from the server
     */
    @Nullable
    static InAppCampaignJson fromSilentPush(@NonNull final JSONObject json, @NonNull final LocalyticsDelegate localyticsDelegate, Logger logger) {
        try
        {
            // Only missing keys are filled. The campaign then triggers on "AMP Loaded", and
            // expiration Integer.MAX_VALUE never falls below the current time in seconds.
            if (!json.has("display_events")) {
                json.put("display_events", new JSONArray().put("AMP Loaded"));
            }
            if (!json.has("expiration")) {
                json.put("expiration", Integer.MAX_VALUE);
            }
            return new InAppCampaignJson(json, -1, localyticsDelegate, logger);
        }
        catch (JSONException e)
        {
            logger.log(Logger.LogLevel.ERROR, "JSONException while creating InAppCampaignJson", e);
            return null;
        }
    }

    /**
     * Create an InAppCampaignJson
     *
     * @param json the json returned from server or a test mode link
     * @param schemaVersion the schema version of the ingestion table
     * @param localyticsDelegate the LocalyticsDelegate to use
     * @throws JSONException if any required fields are missing or invalid
     */
    private InAppCampaignJson(@NonNull final JSONObject json, final int schemaVersion, @NonNull final LocalyticsDelegate localyticsDelegate, Logger logger) throws JSONException
    {
        // getInt, getString and getJSONArray throw JSONException for missing or mistyped keys. The
        // factories turn that into a null result.
        campaignId = json.getInt("campaign_id");
        ruleName = json.getString("rule_name");
        eventNames = json.getJSONArray("display_events");
        version = json.getInt("version");
        expiration = json.getInt("expiration");
        // A missing qualification_time becomes Integer.MAX_VALUE.
        qualificationTime = json.optInt("qualification_time", Integer.MAX_VALUE);
        // Expiration is compared in whole seconds. For example, expiration 1000 with now 2000 is
        // rejected unless test mode is enabled.
        final long now = localyticsDelegate.getCurrentTimeMillis() / 1000L;
        // test mode links have expiration of -1, so test that separately from expiration >= now
        if (campaignId == 0 || TextUtils.isEmpty(ruleName) ||
                (expiration < now && !Constants.isTestModeEnabled()))
        {
            throw new JSONException("Invalid In-App. campaign_id, rule_name, and expiration must have valid values " + ruleName + "," + expiration + "<" + now);
        }

        this.schemaVersion = schemaVersion;
        // These are optional. Missing numbers become 0, internet_required becomes false, and
        // conditions and frequency_capping become null. org.json's optString returns an empty
        // string, not null, when devices is absent.
        startTime = json.optInt("start_time");
        displaySeconds = json.optInt("display_seconds");
        displaySession = json.optInt("display_session");
        devices = json.optString("devices");
        internetRequired = json.optBoolean("internet_required");
        conditions = json.optJSONArray("conditions");
        frequencyCapping = json.optJSONObject("frequency_capping");

        // creatives is required. getJSONObject throws if an entry is not an object, and that
        // discards the whole campaign.
        final JSONArray jsonCreatives = json.getJSONArray("creatives");
        for (int i = 0; i < jsonCreatives.length(); i++) {
            creatives.add(new InAppCreativeJson(jsonCreatives.getJSONObject(i), campaignId, ruleName, version, devices, logger));
        }
    }

    /*
    * Sets the unique id (primary key) from the in-app database.
    *
    * @param ruleId the unique id
    */
    void setRuleId(final int ruleId)
    {
        this.ruleId = ruleId;
    }

    int getCampaignId()
    {
        return campaignId;
    }

    @NonNull
    String getRuleName()
    {
        return ruleName;
    }

    int getVersion()
    {
        return version;
    }

    long getQualificationTime()
    {
        return qualificationTime;
    }

    @Nullable
    String getDevices()
    {
        return devices;
    }

    private int getTimesToDisplay()
    {
        // Always 1; this is the only source of the time_to_display column.
        return 1;
    }

    @NonNull
    JSONArray getEventNames()
    { return eventNames; }

    @Nullable
    JSONArray getConditions()
    { return conditions; }

    @Nullable
    JSONObject getAttributes(final int creativeIndex)
    {
        // creativeIndex must lie within the creatives list, or List.get throws
        // IndexOutOfBoundsException. getMap and getContentValues share this rule.
        final InAppCreativeJson creative = creatives.get(creativeIndex);
        return creative.getAttributes();
    }

    @Nullable
    JSONObject getFrequencyCapping()
    { return frequencyCapping; }

    @NonNull
    List<InAppCreativeJson> getCreatives()
    { return creatives; }

    @NonNull
    Map<String, Object> getMap(final int creativeIndex)
    {
        // _id is the value from setRuleId, or 0 if it was never called. Unlike getContentValues,
        // this map omits rule_name and the dismiss button fields and keeps internet_required as a
        // boolean.
        final InAppCreativeJson creative = creatives.get(creativeIndex);

        final Map<String, Object> map = new HashMap<>();
        map.put("_id", ruleId);
        map.put("campaign_id", campaignId);
        map.put("expiration", expiration);
        map.put("qualification_time", qualificationTime);
        map.put("start_time", startTime);
        map.put("display_seconds", displaySeconds);
        map.put("display_session", displaySession);
        map.put("version", version);
        map.put("phone_location",creative.getPhoneLocation());
        map.put("phone_size_width", creative.getPhoneSizeWidth());
        map.put("phone_size_height", creative.getPhoneSizeHeight());
        map.put("tablet_location",creative.getTabletLocation());
        map.put("tablet_size_width", creative.getTabletSizeWidth());
        map.put("tablet_size_height", creative.getTabletSizeHeight());
        map.put("time_to_display", getTimesToDisplay());
        map.put("internet_required", internetRequired);
        map.put("ab_test", creative.getAbTest());
        map.put("rule_name_non_unique", ruleName);
        map.put("location", creative.getDisplayLocation());
        map.put("devices", devices);
        map.put("control_group", creative.getControlGroup());
        map.put("aspect_ratio", creative.getAspectRatio());
        map.put("offset", creative.getOffset());
        map.put("background_alpha", creative.getBackgroundAlpha());
        map.put("schema_version", schemaVersion);

        return map;
    }

    /* flatten all attributes when writing to database */
    @Nullable
    ContentValues getContentValues(final int ruleId, final int creativeIndex)
    {
        final InAppCreativeJson creative = creatives.get(creativeIndex);

        final ContentValues contentValues = new ContentValues();
        // A positive ruleId is written as the key; 0 or a negative value is stored as null.
        contentValues.put("_id", ruleId > 0 ? Integer.valueOf(ruleId) : null);
        contentValues.put("campaign_id", campaignId);
        contentValues.put("expiration", expiration);
        contentValues.put("qualification_time", qualificationTime);
        contentValues.put("start_time", startTime);
        contentValues.put("display_seconds", displaySeconds);
        contentValues.put("display_session", displaySession);
        contentValues.put("version", version);
        contentValues.put("phone_location", creative.getPhoneLocation());
        contentValues.put("phone_size_width", creative.getPhoneSizeWidth());
        contentValues.put("phone_size_height", creative.getPhoneSizeHeight());
        contentValues.put("tablet_location", creative.getTabletLocation());
        contentValues.put("tablet_size_width", creative.getTabletSizeWidth());
        contentValues.put("tablet_size_height", creative.getTabletSizeHeight());
        contentValues.put("time_to_display", getTimesToDisplay());
        // The boolean is stored as 1 or 0 in the row.
        contentValues.put("internet_required", internetRequired ? 1 : 0);
        contentValues.put("ab_test", creative.getAbTest());
        contentValues.put("rule_name_non_unique", ruleName);
        // A new random UUID is generated on each call, so two calls for the same creative give
        // different rule_name values. The server's rule name goes into rule_name_non_unique.
        contentValues.put("rule_name", UUID.randomUUID().toString());
        contentValues.put("location", creative.getDisplayLocation());
        contentValues.put("devices", devices);
        contentValues.put("control_group", creative.getControlGroup());
        // The float creative values are widened to double for ContentValues.
        contentValues.put("aspect_ratio", (double) creative.getAspectRatio());
        contentValues.put("offset", creative.getOffset());
        contentValues.put("background_alpha", (double) creative.getBackgroundAlpha());
        contentValues.put("dismiss_button_location", creative.getDismissButtonLocation());
        contentValues.put("dismiss_button_hidden", creative.getDismissButtonHidden());
        contentValues.put("schema_version", schemaVersion);

        return contentValues;
    }

    @Override
    public String toString()
    {
        // Concatenates each creative's map with no separator. A campaign with no creatives prints
        // an empty string.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < creatives.size(); i++) {
            sb.append(getMap(i).toString());
        }
        return sb.toString();
    }
}

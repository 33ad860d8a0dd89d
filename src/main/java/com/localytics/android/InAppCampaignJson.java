/*
 * Parses one in-app campaign from server JSON, validates its id, rule name and expiration, and
 * turns each of its creatives into a flat set of column values. The two static factories build
 * instances and return null when parsing or validation fails; the live test mode factory rewrites
 * its input first. Campaign-level values are stored once and combined per creative index by getMap
 * and getContentValues, so callers iterate over getCreatives and pass each index. The rule id is
 * set separately after construction.
 */
package com.localytics.android;

import android.content.ContentValues;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InAppCampaignJson
{
    private final int schemaVersion;
    private final int campaignId;
    private final String ruleName;
    private final JSONArray eventNames;
    private final int startTime;
    private final int expiration;
    private final int displaySeconds;
    private final int displaySession;
    private final int version;
    private final String devices;
    private final boolean internetRequired;
    private final JSONArray conditions;
    private final JSONObject frequencyCapping;
    private final List<InAppCreativeJson> creatives = new ArrayList<>();

    /**
     * This stays zero until setRuleId is called, and it is written only as _id in getMap.
     */
    private int ruleId;

    /**
     * Any missing required key, wrong type or failed validation is logged and reported as null
     * instead of as an exception.
     */
    @Nullable
    static InAppCampaignJson fromJson(@NonNull final JSONObject jsonObject, final int schemaVersion, @NonNull final LocalyticsDelegate localyticsDelegate)
    {
        try
        {
            return new InAppCampaignJson(jsonObject, schemaVersion, localyticsDelegate);
        }
        catch (final JSONException e)
        {
            Localytics.Log.e("JSONException while creating InAppCampaignJson", e);
            return null;
        }
    }

    /**
     * Mutates the caller's object: display_events becomes an empty array and expiration becomes
     * -1, and the schema version passed on is -1. Because -1 lies before any positive current
     * time, the constructor accepts such a campaign only while test mode is enabled; otherwise
     * this returns null.
     */
    @Nullable
    static InAppCampaignJson fromLiveTestModeLink(@NonNull final JSONObject jsonObject, @NonNull final LocalyticsDelegate localyticsDelegate)
    {
        try
        {
            jsonObject.put("display_events", new JSONArray());
            jsonObject.put("expiration", -1);

            return new InAppCampaignJson(jsonObject, -1, localyticsDelegate);
        }
        catch (final JSONException e)
        {
            Localytics.Log.e("JSONException while creating InAppCampaignJson", e);
            return null;
        }
    }

    private InAppCampaignJson(@NonNull final JSONObject jsonObject,
                              final int schemaVersion,
                              @NonNull final LocalyticsDelegate localyticsDelegate) throws JSONException
    {
        // get calls throw JSONException for a missing or mistyped key, so campaign_id, rule_name,
        // display_events, version, expiration and creatives are required. The opt calls below fall
        // back to 0, false, an empty string or null.
        campaignId = jsonObject.getInt("campaign_id");
        ruleName = jsonObject.getString("rule_name");
        eventNames = jsonObject.getJSONArray("display_events");
        version = jsonObject.getInt("version");

        expiration = jsonObject.getInt("expiration");
        // Expiration is compared in seconds, so the delegate's milliseconds are divided by 1000.
        // For example, 5000000 ms gives 5000 s, and an expiration of 4999 is then rejected unless
        // test mode is on.
        final long now = localyticsDelegate.getCurrentTimeMillis() / 1000;

        if (campaignId == 0 || TextUtils.isEmpty(ruleName) || (expiration < now && !Constants.isTestModeEnabled()))
        {
            throw new JSONException("Invalid In-App. campaign_id, rule_name, and expiration must have valid values");
        }

        this.schemaVersion = schemaVersion;

        startTime = jsonObject.optInt("start_time");
        displaySeconds = jsonObject.optInt("display_seconds");
        displaySession = jsonObject.optInt("display_session");
        devices = jsonObject.optString("devices");
        internetRequired = jsonObject.optBoolean("internet_required");
        conditions = jsonObject.optJSONArray("conditions");
        frequencyCapping = jsonObject.optJSONObject("frequency_capping");

        // Each creative receives the campaign id, rule name, version and devices. An entry that is
        // not a JSON object throws and discards the whole campaign, while an empty array leaves
        // the list empty.
        final JSONArray jsonCreatives = jsonObject.getJSONArray("creatives");
        for (int i = 0; i < jsonCreatives.length(); i++)
        {
            creatives.add(new InAppCreativeJson(jsonCreatives.getJSONObject(i), campaignId, ruleName, version, devices));
        }
    }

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

    @Nullable
    String getDevices()
    {
        return devices;
    }

    /**
     * Fixed at one and stored under time_to_display in both output forms.
     */
    private int getTimesToDisplay()
    {
        return 1;
    }

    @NonNull
    JSONArray getEventNames()
    {
        return eventNames;
    }

    @Nullable
    JSONArray getConditions()
    {
        return conditions;
    }

    /**
     * The index must fall within getCreatives; an out-of-range index throws
     * IndexOutOfBoundsException, as it also does in getMap and getContentValues.
     */
    @Nullable
    JSONObject getAttributes(final int creativeIndex)
    {
        return creatives.get(creativeIndex).getAttributes();
    }

    @Nullable
    JSONObject getFrequencyCapping()
    {
        return frequencyCapping;
    }

    @NonNull
    List<InAppCreativeJson> getCreatives()
    {
        return creatives;
    }

    /**
     * Builds a fresh map on each call from campaign-level fields plus the chosen creative's layout
     * values. Unlike getContentValues, it keeps internet_required as a boolean, uses ruleId for
     * _id, and leaves out rule_name and the dismiss button columns.
     */
    @NonNull
    Map<String, Object> getMap(final int creativeIndex)
    {
        final InAppCreativeJson creative = creatives.get(creativeIndex);

        final Map<String, Object> map = new HashMap<>();
        map.put("_id", ruleId);
        map.put("campaign_id", campaignId);
        map.put("expiration", expiration);
        map.put("start_time", startTime);
        map.put("display_seconds", displaySeconds);
        map.put("display_session", displaySession);
        map.put("version", version);
        map.put("phone_location", creative.getPhoneLocation());
        map.put("phone_size_width", creative.getPhoneSizeWidth());
        map.put("phone_size_height", creative.getPhoneSizeHeight());
        map.put("tablet_location", creative.getTabletLocation());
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

    /**
     * Produces the database row for one creative. _id is null when the table id is zero or
     * negative, and is that id otherwise. rule_name is a new random UUID on every call, so two
     * calls for the same creative differ. The boolean becomes 1 or 0, and the float ratio and
     * alpha are widened to Double.
     */
    @Nullable
    ContentValues getContentValues(final int campaignsTableId, final int creativeIndex)
    {
        final InAppCreativeJson creative = creatives.get(creativeIndex);

        final ContentValues contentValues = new ContentValues();
        contentValues.put("_id", campaignsTableId > 0 ? Integer.valueOf(campaignsTableId) : null);
        contentValues.put("campaign_id", campaignId);
        contentValues.put("expiration", expiration);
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
        contentValues.put("internet_required", internetRequired ? 1 : 0);
        contentValues.put("ab_test", creative.getAbTest());
        contentValues.put("rule_name_non_unique", ruleName);
        contentValues.put("rule_name", UUID.randomUUID().toString());
        contentValues.put("location", creative.getDisplayLocation());
        contentValues.put("devices", devices);
        contentValues.put("control_group", creative.getControlGroup());
        contentValues.put("aspect_ratio", Double.valueOf(creative.getAspectRatio()));
        contentValues.put("offset", creative.getOffset());
        contentValues.put("background_alpha", Double.valueOf(creative.getBackgroundAlpha()));
        contentValues.put("dismiss_button_location", creative.getDismissButtonLocation());
        contentValues.put("dismiss_button_hidden", creative.getDismissButtonHidden());
        contentValues.put("schema_version", schemaVersion);

        return contentValues;
    }

    /**
     * Concatenates getMap for each creative with no separator, so a campaign with no creatives
     * gives an empty string.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < creatives.size(); i++)
        {
            sb.append(getMap(i).toString());
        }

        return sb.toString();
    }
}

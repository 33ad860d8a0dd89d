package com.localytics.android;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InAppResponse
{
    /**
     * Stays 0 when the response has no "config" object; becomes 1 when config exists without
     * "schema_version".
     */
    private int schemaVersion;
    private JSONObject frequencyCapping;
    private final List<InAppCampaignJson> campaigns;

    private InAppResponse()
    {
        // An empty response has no campaigns, schema version 0 and null frequency capping.
        campaigns = new ArrayList<>();
    }

    /**
     * Factory to be used only to represent an empty response (no in-apps), in order to avoid extra low level error handling.
     *
     * @return The object that represents an empty in-apps message response
     */
    @NonNull
    static InAppResponse empty()
    {
        return new InAppResponse();
    }

    @SuppressWarnings("checkstyle:VisibilityModifier")
    InAppResponse(@NonNull final String json, @NonNull final LocalyticsDelegate localyticsDelegate) throws JSONException
    {
        this(new JSONObject(json), localyticsDelegate);
    }

    /**
     * Constructs a Java representation of an In-App package retrieved from the server
     *
     * @param json The JSON representation received from the server
     * @param localyticsDelegate The delegate passed on to each parsed campaign.
     * @throws JSONException If the JSON is missing one of the required fields
     */
    @SuppressWarnings("checkstyle:VisibilityModifier")
    InAppResponse(@NonNull final JSONObject json, @NonNull final LocalyticsDelegate localyticsDelegate) throws JSONException
    {
        campaigns = new ArrayList<>();

        // Config is read before the "amp" loop because every campaign is parsed with the schema
        // version.
        final JSONObject configJson = json.optJSONObject("config");

        if (configJson != null)
        {
            schemaVersion = configJson.optInt("schema_version", 1);
        }

        this.frequencyCapping = json.optJSONObject("frequency_capping");

        final JSONArray amp = json.optJSONArray("amp");

        if (amp != null)
        {
            for (int i = 0; i < amp.length(); i++)
            {
                // A non-object entry throws and fails the whole response. A campaign for which
                // fromJson returns null is skipped alone.
                final JSONObject campaignJson = amp.getJSONObject(i);
                Localytics.Log.d("Dumping In-app campaign payload: " + campaignJson);

                final InAppCampaignJson campaign = InAppCampaignJson.fromJson(campaignJson, schemaVersion, localyticsDelegate);
                if (campaign != null)
                {
                    campaigns.add(campaign);
                }
            }
        }
    }

    @SuppressWarnings("checkstyle:VisibilityModifier")
    int getSchemaVersion()
    {
        return schemaVersion;
    }

    @SuppressWarnings("checkstyle:VisibilityModifier")
    @Nullable
    JSONObject getFrequencyCapping()
    {
        return frequencyCapping;
    }

    @SuppressWarnings("checkstyle:VisibilityModifier")
    @NonNull
    List<InAppCampaignJson> getCampaigns()
    {
        // Returns the internal list itself, not a copy.
        return campaigns;
    }
}

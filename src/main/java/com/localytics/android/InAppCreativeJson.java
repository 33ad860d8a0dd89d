/*
 * Parses one creative object of an in-app campaign's JSON into fields. Only a non-empty "location"
 * and an "ab" value are required; every other key is optional and gets a default. The getters
 * expose the raw values, and getInAppSize picks the phone or tablet dimensions by the devices
 * string. getCampaign copies the parsed fields, plus the caller's HTML URL, web-view attributes
 * and dismiss-button defaults, into an InAppCampaign through its builder. On the way it flattens
 * the attributes object into a string map.
 */
package com.localytics.android;

import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class InAppCreativeJson
{
    private final String location;
    private final String phoneLocation;
    private final String tabletLocation;
    private final String abTest;
    private final double aspectRatio;
    private final int offset;
    private final double backgroundAlpha;
    private final int controlGroup;
    /**
     * The size fields are not final because they are assigned only when the matching size object
     * exists; otherwise they stay 0.
     */
    private int phoneSizeWidth;
    private int phoneSizeHeight;
    private int tabletSizeWidth;
    private int tabletSizeHeight;
    private final int campaignId;
    private final String devices;
    private final JSONObject attributes;
    private final String creativeLetter;
    private final String title;
    private final String dismissButtonLocation;
    /**
     * Holds -1 when "dismiss_button_hidden" is absent, so that case can be told apart from a value
     * the server sent.
     */
    private int dismissButtonHidden;
    private final String ruleName;
    private final int version;

    /**
     * Parses a single creative of an In-App campaign.
     *
     * @param creativeJson - Creative JSON coming from the server which needs to be parsed
     * @param campaignId - This is the campaign ID that this creative is a part of
     * @param devices - The devices that are supported
     * @throws JSONException if there is an error parsing this creative, e.g. when the location is missing or empty.
     */
    InAppCreativeJson(final @NonNull JSONObject creativeJson, final int campaignId, final String ruleName, final int version, final String devices) throws JSONException
    {
        // getString throws JSONException when the key is missing, which aborts the whole creative
        // before any other field is read.
        location = creativeJson.getString("location");
        this.campaignId = campaignId;
        this.ruleName = ruleName;
        this.version = version;
        this.devices = devices;

        // A location that is present but empty is rejected here as well, since getString alone
        // accepts an empty string.
        if (TextUtils.isEmpty(location))
        {
            throw new JSONException("Invalid In-App creative: location must be set");
        }

        // optString yields an empty string rather than null when the key is absent.
        phoneLocation = creativeJson.optString("phone_location");
        final JSONObject phoneSize = creativeJson.optJSONObject("phone_size");
        if (phoneSize != null)
        {
            // optInt returns 0 for a missing or non-numeric width or height.
            phoneSizeWidth = phoneSize.optInt("width");
            phoneSizeHeight = phoneSize.optInt("height");
        }

        tabletLocation = creativeJson.optString("tablet_location");
        final JSONObject tabletSize = creativeJson.optJSONObject("tablet_size");
        if (tabletSize != null)
        {
            tabletSizeWidth = tabletSize.optInt("width");
            tabletSizeHeight = tabletSize.optInt("height");
        }

        // Unlike most keys, "ab" is required, and its absence throws JSONException.
        abTest = creativeJson.getString("ab");
        controlGroup = creativeJson.optInt("control_group");
        // A missing aspect ratio becomes 0.0, and a missing background alpha becomes 0.5.
        aspectRatio = creativeJson.optDouble("aspect_ratio", 0.0);
        offset = creativeJson.optInt("offset");
        backgroundAlpha = creativeJson.optDouble("background_alpha", 0.5);
        attributes = creativeJson.optJSONObject("attributes");
        creativeLetter = creativeJson.optString("letter");
        title = creativeJson.optString("title");
        // Passing null as the fallback keeps an absent dismiss location null instead of empty, and
        // getCampaign hands that null together with the caller's default to the builder.
        dismissButtonLocation = creativeJson.optString("dismiss_button_location", null);
        dismissButtonHidden = creativeJson.optInt("dismiss_button_hidden", -1);
    }

    int getControlGroup()
    {
        return controlGroup;
    }

    @NonNull
    String getAbTest()
    {
        return abTest;
    }

    @NonNull
    String getCreativeLetter()
    {
        return creativeLetter;
    }

    /**
     * @return the creative ID - NOTE: This is the A/B Test ID for this creative.
     */
    int getCreativeId()
    {
        // Parses the A/B string as a decimal int on every call, so "42" gives 42, while a
        // non-numeric value such as "x1" throws NumberFormatException.
        return Integer.valueOf(abTest);
    }

    double getAspectRatio()
    {
        return aspectRatio;
    }

    int getOffset()
    {
        return offset;
    }

    double getBackgroundAlpha()
    {
        return backgroundAlpha;
    }

    @NonNull
    String getDisplayLocation()
    {
        return location;
    }

    @Nullable
    String getPhoneLocation()
    {
        return phoneLocation;
    }

    @Nullable
    String getTabletLocation()
    {
        return tabletLocation;
    }

    @Nullable
    JSONObject getAttributes()
    {
        return attributes;
    }

    /**
     * Tablet-only creatives use the tablet dimensions, all others use the phone dimensions.
     *
     * @return The size of the in-app as defined by the combination of dimensions specified in the creative
     */
    @NonNull
    Point getInAppSize()
    {
        final Point dimensions = new Point();

        // Only the exact string "tablet" selects the tablet dimensions; any other value, including
        // null, uses the phone size. For example, devices "tablet" with a tablet_size of 768x1024
        // gives Point(768, 1024).
        if ("tablet".equals(devices))
        {
            dimensions.set(tabletSizeWidth, tabletSizeHeight);
        }
        else
        {
            dimensions.set(phoneSizeWidth, phoneSizeHeight);
        }

        return dimensions;
    }

    int getPhoneSizeWidth()
    {
        return phoneSizeWidth;
    }

    int getPhoneSizeHeight()
    {
        return phoneSizeHeight;
    }

    int getTabletSizeWidth()
    {
        return tabletSizeWidth;
    }

    int getTabletSizeHeight()
    {
        return tabletSizeHeight;
    }

    int getCampaignId()
    {
        return campaignId;
    }

    @NonNull
    String getDevices()
    {
        return devices;
    }

    @Nullable
    String getTitle()
    {
        return title;
    }

    @Nullable
    String getDismissButtonLocation()
    {
        return dismissButtonLocation;
    }

    int getDismissButtonHidden()
    {
        return dismissButtonHidden;
    }

    @NonNull
    InAppCampaign getCampaign(final @NonNull String htmlUrl, final @NonNull Map<String, String> webViewAttributes,
                              final @NonNull Localytics.InAppMessageDismissButtonLocation dismissButtonLocationDefault,
                              final boolean dismissButtonHiddenDefault)
    {
        // The doubles are narrowed to float for the builder, and htmlUrl goes through Uri.parse,
        // which does not validate it.
        return new InAppCampaign.Builder()
                .setCampaignId(campaignId)
                .setRuleName(ruleName)
                .setVersion(version)
                .setDisplayLocation(location)
                .setLocalCreativeUri(Uri.parse(htmlUrl))
                .setAbTest(abTest)
                .setWebViewAttributes(webViewAttributes)
                .setAspectRatio((float)aspectRatio)
                .setOffset(offset)
                .setBackgroundAlpha((float)backgroundAlpha)
                .setDismissButtonLocation(dismissButtonLocation, dismissButtonLocationDefault)
                .setDismissButtonHidden(dismissButtonHidden, dismissButtonHiddenDefault)
                .setAttributes(convertAttributes()).build();
    }

    @NonNull
    private Map<String, String> convertAttributes()
    {
        final Map<String, String> mapAttributes = new HashMap<>();
        try
        {
            if (attributes != null)
            {
                // Each value is stored through optString, so numbers, nested objects and arrays
                // become their string forms; for example, {"n":3} maps "n" to "3".
                Iterator<String> iter = attributes.keys();
                while (iter.hasNext())
                {
                    final String key = iter.next();
                    // we don't want to throw a JSONException, so using optString instead of getString
                    mapAttributes.put(key, attributes.optString(key));
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and the map built so far is returned. getCampaign therefore
            // always receives a non-null map, which is empty when attributes is null.
            Localytics.Log.e("Exception while converting JSON attributes to Map attributes", e);
        }

        return mapAttributes;
    }
}

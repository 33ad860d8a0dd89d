package com.localytics.android;

import android.net.Uri;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract representation for a webview-based message campaign
 */
/* package */ abstract class WebViewCampaign extends Campaign
{
    protected WebViewCampaign(final Builder<?> b)
    {
        super(b);
    }

    protected Map<String, String> webViewAttributes;

    @SuppressWarnings("NullableProblems")
    @Nullable
    protected Uri localCreativeUri;

    /**
     * Returns a uri that points to the local filesystem location of the campaign's creative resource
     *
     * @return the uri or null if no corresponding resource has been created
     */
    @Nullable
    public Uri getCreativeFilePath()
    {
        return this.localCreativeUri;
    }

    /**
     * Returns the map that stores all the attributes used to populate the webview over the webview the creative file was
     * parsed from.
     *
     * @return The map
     */
    protected Map<String, String> getWebViewAttributes()
    {
        return this.webViewAttributes;
    }

    @NonNull
    protected abstract Map<String, String> getExtraCampaignEventAttributes(@NonNull final String actionType);

    @NonNull
    protected abstract String getConversionEventName();

    void tagCampaignEvent(@NonNull final LocalyticsDelegate localyticsDelegate, @NonNull final String actionType)
    {
        // Any exception is only logged and not passed to the caller, so tagging never interrupts
        // the caller. A failure in upload or logging comes after the event is already tagged.
        try
        {
            final Map<String, String> attributes = new HashMap<>();
            attributes.put("Schema Version - Client", String.valueOf(5));

            // A schema version of 0 is treated as unset, and the server key is then left out.
            if (getSchemaVersion() != 0L)
            {
                attributes.put("Schema Version - Server", Long.toString(getSchemaVersion()));
            }

            // Added after the schema keys, so a subclass entry with the same key replaces the
            // schema version value.
            attributes.putAll(getExtraCampaignEventAttributes(actionType));

            localyticsDelegate.tagEvent(getConversionEventName(), attributes);

            // An upload is requested right after each campaign event is tagged.
            localyticsDelegate.upload();

            boolean debug = localyticsDelegate.isLoggingEnabled();

            // The attribute dump is built only when logging is enabled.
            if (debug)
            {
                StringBuilder attributeKeysAndValuesBuilder = new StringBuilder();

                for (final Map.Entry<String, String> entry : attributes.entrySet())
                {
                    attributeKeysAndValuesBuilder.append(" Key = ").append(entry.getKey()).append(", Value = ").append(entry.getValue());
                }

                Localytics.Log.v(String.format("Marketing event tagged successfully.\n   Attributes Dictionary = \n%s", attributeKeysAndValuesBuilder.toString()));
            }
        }
        catch (Exception e)
        {
            Localytics.Log.e(String.format("Failed to tag marketing action: %s", actionType), e);
        }
    }

    @Override
    public void writeToParcel(@NonNull final Parcel parcel, final int flags)
    {
        super.writeToParcel(parcel, flags);
    }

    protected WebViewCampaign(@NonNull final Parcel in)
    {
        super(in);
    }
}

/*
 * A notification campaign bound to a Region and an optional Region.Event, built through its
 * Builder (which presets the default places channel) or restored from a Parcel. On receipt it
 * fixes the creative type, then hands region identifiers and attributes to the inherited tagging
 * helper. On opening it tags an impression whose attributes combine campaign, creative, action,
 * region and channel data. Its parcel fields follow the parent's, region first and then the
 * trigger event.
 */
package com.localytics.android;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class PlacesCampaign extends NotificationCampaign
{
    @NonNull private final Region region;
    @Nullable private Region.Event triggerEvent;

    PlacesCampaign(@NonNull final Builder builder)
    {
        super(builder);

        region        = builder.region;
        triggerEvent  = builder.triggerEvent;
    }

    @NonNull
    public Region getRegion()
    {
        return region;
    }

    @Nullable
    public Region.Event getTriggerEvent()
    {
        return triggerEvent;
    }

    @Override
    boolean tagNotificationReceived(final LocalyticsDelegate localytics)
    {
        // Resolving and storing the creative type first makes the tagged value the same one
        // getImpressionAttributes later reports; e.g. an empty type with message "Hi" becomes
        // Alert.
        setCreativeType(creativeTypeForMessage(getCreativeType(), getMessage()));

        final Map<String, String> extraAttributes = new HashMap<String, String>(1);
        // Region attributes are added after the fixed region keys, so one with the same name
        // replaces them. The helper then merges the whole map last, so these can override standard
        // attributes too.
        if (region != null)
        {
            extraAttributes.put("Localytics Place ID", Long.toString(region.getPlaceId()));
            extraAttributes.put("Region Identifier", region.getUniqueId());
            extraAttributes.put("Region Type", region.getType());
            extraAttributes.putAll(region.getAttributes());
        }
        // Kill switch and test mode are passed as 0, so the helper tags and uploads every time and
        // this returns true.
        return tagNotificationReceived(localytics, "Localytics Places Push Received", getMessage(), String.valueOf(getCreativeId()), getCreativeType(), 0, 0, extraAttributes);
    }

    @Override
    void tagNotificationOpened(@NonNull final LocalyticsDelegate localytics, @Nullable String actionIdentifier)
    {
        try
        {
            // The opened event is tagged only when both ids are positive. Any exception while
            // building or tagging is logged and swallowed, so handling the tap does not throw.
            if (getCampaignId() > 0 && getCreativeId() > 0)
            {
                localytics.tagEvent("Localytics Places Push Opened", getImpressionAttributes(actionIdentifier));
                localytics.upload();
            }
        }
        catch (final Exception e)
        {
            Localytics.Log.e("Exception while handling opened places push", e);
        }
    }

    @NonNull
    /* package */ Map<String, String> getImpressionAttributes(@Nullable String actionIdentifier)
    {
        final HashMap<String, String> attributes = new HashMap<>();
        attributes.put(NotificationCampaign.CAMPAIGN_ID_ATTRIBUTE, String.valueOf(getCampaignId()));
        attributes.put(NotificationCampaign.CREATIVE_ID_ATTRIBUTE, String.valueOf(getCreativeId()));
        attributes.put(NotificationCampaign.CREATIVE_TYPE_ATTRIBUTE, getCreativeType());
        // A null or empty identifier is reported as Click; otherwise the action's own identifier
        // is reported.
        attributes.put(NotificationCampaign.ACTION_ATTRIBUTE, TextUtils.isEmpty(actionIdentifier) ? "Click" : actionIdentifier);
        attributes.put("Schema Version - Client", String.valueOf(5));
        attributes.put("Schema Version - Server", String.valueOf(getSchemaVersion()));

        if (region != null)
        {
            attributes.put("Localytics Place ID", Long.toString(region.getPlaceId()));
            attributes.put("Region Identifier", region.getUniqueId());
            attributes.put("Region Type", region.getType());
            attributes.putAll(region.getAttributes());
        }

        // Add the notification category if we are targeting Android O
        final String channelName = getChannelNameForReporting();
        // Added after the region attributes, so the channel category wins over a region attribute
        // with the same key.
        if (!TextUtils.isEmpty(channelName))
        {
            attributes.put(NotificationCampaign.NOTIFICATION_CHANNEL_ATTRIBUTE, channelName);
        }

        return attributes;
    }

    @NonNull
    @SuppressLint("DefaultLocale")
    public String toString()
    {
        return "[PlacesCampaign] campaign id=" + getCampaignId() +
               " | creative id=" + getCreativeId() +
               " | creative type=" + getCreativeType() +
               " | message=" + getMessage() +
               " | sound filename=" + getSoundFilename() +
               " | attachment url=" + getAttachmentUrl() +
               " | trigger event=" + triggerEvent +
               " | control=" + (isControlGroup() ? "Yes" : "No") +
               " | attributes=" + getAttributes();
    }

    static class Builder extends NotificationCampaign.Builder<Builder>
    {
        @NonNull private  Region region;
        @Nullable private Region.Event triggerEvent;

        Builder()
        {
            super();

            // Presets the default places channel, so a later setChannelId with a null or empty id
            // leaves this default in place.
            channelId = LocalyticsConfiguration.getInstance().getDefaultPlacesChannelId();
        }

        @NonNull
        Builder setRegion(@NonNull final Region region)
        {
            this.region = region;

            return this;
        }

        @NonNull
        Builder setTriggerEvent(final Region.Event event)
        {
            triggerEvent = event;

            return this;
        }

        @NonNull
        PlacesCampaign build()
        {
            return new PlacesCampaign(this);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags)
    {
        super.writeToParcel(dest, flags);
        // Appended after the parent's fields and read back in the same order by the private Parcel
        // constructor: region as a Parcelable, then the trigger event through Java serialization.
        dest.writeParcelable(region, flags);
        dest.writeSerializable(triggerEvent);
    }

    private PlacesCampaign(@NonNull final Parcel in)
    {
        super(in);

        // Region's class loader lets the Parcel instantiate the stored Parcelable; the cast on the
        // next line assumes the data came from writeToParcel above.
        region        = in.readParcelable(Region.class.getClassLoader());
        triggerEvent  = (Region.Event)in.readSerializable();
    }

    /**
     * Used by Android to recreate instances from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<PlacesCampaign> CREATOR = new Parcelable.Creator<PlacesCampaign>()
    {
        @NonNull
        public PlacesCampaign createFromParcel(@NonNull final Parcel source)
        {
            return new PlacesCampaign(source);
        }

        @NonNull
        public PlacesCampaign[] newArray(final int size)
        {
            return new PlacesCampaign[size];
        }
    };
}

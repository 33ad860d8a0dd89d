/*
 * Holds the shared state and reporting logic for a notification campaign: text and attachment
 * content, creative metadata, a control-group flag, action buttons and a notification channel id.
 * A concrete subclass builder fills the generic Builder, and the protected constructor takes over
 * its fields. The same fields can be rebuilt from a Parcel, read in the exact order writeToParcel
 * emits them. Channel name, description and reported category are resolved against the configured
 * default channel, using the push defaults for PushCampaign and the places defaults for any other
 * subclass. Subclasses implement received/opened tagging, typically by delegating to the protected
 * helper that assembles the standard attribute map, tags the event and triggers an upload.
 */
package com.localytics.android;

import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/* package */ abstract class NotificationCampaign extends Campaign
{
    /*
     * attributes
     */
    protected static final String CAMPAIGN_ID_ATTRIBUTE                    = "Campaign ID";
    /**
     * Keys shared by the attribute maps built here and in subclasses; the channel key is reported
     * under the label "Notification Category".
     */
    protected static final String CREATIVE_DISPLAYED_ATTRIBUTE             = "Creative Displayed";
    protected static final String PUSH_NOTIFICATIONS_ENABLED_ATTRIBUTE     = "Push Notifications Enabled";
    protected static final String APP_CONTEXT_ATTRIBUTE                    = "App Context";
    protected static final String CREATIVE_ID_ATTRIBUTE                    = "Creative ID";
    protected static final String CREATIVE_TYPE_ATTRIBUTE                  = "Creative Type";
    protected static final String ACTION_ATTRIBUTE                         = "Action";
    protected static final String NOTIFICATION_CHANNEL_ATTRIBUTE           = "Notification Category";

    private final boolean controlGroup;
    private final long creativeId;
    @Nullable private final String title;
    /**
     * Unlike the other content fields this is not final, so a subclass can replace it through
     * setCreativeType, for example with the Alert/Silent value derived at tagging time.
     */
    @Nullable private String creativeType;
    @Nullable private final String message;
    @Nullable private final String soundFilename;
    @Nullable private final String attachmentUrl;
    /**
     * Taken from the builder by reference, so it is the same list the builder appended to; both
     * the builder and the Parcel constructor create a list, so it is not null.
     */
    @NonNull private final List<NotificationAction> actions;
    /**
     * Holds whatever the builder had at build time: a concrete builder's preset default unless
     * setChannelId was given a non-empty id.
     */
    @NonNull private final String channelId;

    protected NotificationCampaign(final Builder builder)
    {
        super(builder);

        controlGroup    = builder.controlGroup;
        creativeId      = builder.creativeId;
        title           = builder.title;
        creativeType    = builder.creativeType;
        message         = builder.message;
        soundFilename   = builder.soundFilename;
        attachmentUrl   = builder.attachmentUrl;
        actions         = builder.actions;

        channelId       = builder.channelId;
    }

    @NonNull
    /* package */ String getChannelId()
    {
        return channelId;
    }

    // Determine if the NotificationCampaign is using the default Localytics notification channel
    /* package */ boolean isUsingDefaultLocalyticsChannel()
    {
        // A PushCampaign is compared with the configured default push channel id and every other
        // subclass with the default places id; equals is called on the configured id, so a null
        // channelId compares as false rather than throwing.
        if (this instanceof PushCampaign)
        {
            return LocalyticsConfiguration.getInstance().getDefaultPushChannelId().equals(channelId);
        }
        else
        {
            return LocalyticsConfiguration.getInstance().getDefaultPlacesChannelId().equals(channelId);
        }
    }

    /* package */ String getChannelName()
    {
        // For a custom channel the id itself doubles as the user-visible name; for the default
        // channel the configured name of the matching type is used. Example: a PlacesCampaign with
        // channelId "promo" gets the name "promo".
        String channelName;
        if (this instanceof PushCampaign)
        {
            channelName = isUsingDefaultLocalyticsChannel() ? LocalyticsConfiguration.getInstance().getDefaultPushChannelName() : channelId;
        }
        else
        {
            channelName = isUsingDefaultLocalyticsChannel() ? LocalyticsConfiguration.getInstance().getDefaultPlacesChannelName() : channelId;
        }

        return channelName;
    }

    /* package */ String getChannelDescription()
    {
        // Uses the same fallback as getChannelName, so a custom channel reuses its id as its
        // description.
        String channelDescription;
        if (this instanceof PushCampaign)
        {
            channelDescription = isUsingDefaultLocalyticsChannel() ? LocalyticsConfiguration.getInstance().getDefaultPushChannelDescription() : channelId;
        }
        else
        {
            channelDescription = isUsingDefaultLocalyticsChannel() ? LocalyticsConfiguration.getInstance().getDefaultPlacesChannelDescription() : channelId;
        }

        return channelDescription;
    }

    /* package */ boolean isControlGroup()
    {
        return controlGroup;
    }

    public long getCreativeId()
    {
        return creativeId;
    }

    @Nullable
    public String getCreativeType()
    {
        return creativeType;
    }

    protected void setCreativeType(@Nullable final String creativeType)
    {
        this.creativeType = creativeType;
    }

    @Nullable
    public String getMessage()
    {
        return message;
    }

    @Nullable
    public String getSoundFilename()
    {
        return soundFilename;
    }

    @Nullable
    public String getTitle()
    {
        return title;
    }

    @Nullable
    public String getAttachmentUrl()
    {
        return attachmentUrl;
    }

    @NonNull
    /* package */ List<NotificationAction> getActions()
    {
        return actions;
    }

    /* package */ boolean hasContent()
    {
        // Content means non-empty text or a non-empty attachment URL, so an attachment-only
        // campaign still counts and one with none of the three does not.
        return hasTextContent() || !TextUtils.isEmpty(getAttachmentUrl());
    }

    /* package */ boolean hasTextContent()
    {
        // TextUtils.isEmpty treats null and "" alike, so either a non-empty message or a non-empty
        // title is enough.
        return !TextUtils.isEmpty(getMessage()) || !TextUtils.isEmpty(getTitle());
    }

    abstract boolean tagNotificationReceived(final LocalyticsDelegate localytics);

    abstract void tagNotificationOpened(final LocalyticsDelegate localytics, @Nullable final String actionIdentifier);

    //region Builder
    static class Builder<T extends Builder<T>> extends Campaign.Builder<T>
    {
        /**
         * Self-typed builder: each setter returns (T)this so chained calls keep the concrete
         * subclass type. channelId has no default at this level; PlacesCampaign.Builder presets it
         * in its constructor.
         */
        @Nullable String title;
        @Nullable String creativeType;
        @Nullable String message;
        @Nullable String soundFilename;
        @Nullable String attachmentUrl;
        @NonNull String channelId;

        long creativeId;
        boolean controlGroup;
        final List<NotificationAction> actions;

        Builder()
        {
            // The list is created once and only appended to, so repeated setActions calls
            // accumulate actions rather than replace them.
            actions = new ArrayList<>();
        }

        @NonNull
        T setCreativeId(final long creativeId)
        {
            this.creativeId = creativeId;

            // The unchecked cast relies on a subclass declaring itself as T, as
            // PlacesCampaign.Builder does.
            return (T)this;
        }

        @NonNull
        T setCreativeType(final @Nullable String creativeType)
        {
            this.creativeType = creativeType;

            return (T)this;
        }

        @NonNull
        T setTitle(final @Nullable String title)
        {
            this.title = title;

            return (T)this;
        }

        @NonNull
        T setMessage(final @Nullable String message)
        {
            this.message = message;

            return (T)this;
        }

        @NonNull
        T setSoundFilename(final @Nullable String soundFilename)
        {
            this.soundFilename = soundFilename;

            return (T)this;
        }

        @NonNull
        T setAttachmentUrl(final @Nullable String attachmentUrl)
        {
            this.attachmentUrl = attachmentUrl;

            return (T)this;
        }

        @NonNull
        T setChannelId(final @Nullable String channelId)
        {
            // If null or empty use the Channel Id set by concrete class constructor
            if (!TextUtils.isEmpty(channelId))
            {
                this.channelId = channelId;
            }

            return (T)this;
        }

        @NonNull
        T setControlGroup(final boolean controlGroup)
        {
            this.controlGroup = controlGroup;

            return (T)this;
        }

        @NonNull
        T setActions(final @Nullable List<NotificationAction> actions)
        {
            // A null or empty list is ignored; otherwise entries go after any already present,
            // e.g. calling with [A] and then [B, C] leaves [A, B, C].
            if (actions != null && actions.size() > 0)
            {
                this.actions.addAll(actions);
            }

            return (T)this;
        }

        @SuppressWarnings("WeakerAccess")
        @NonNull
        T setActions(@NonNull final Bundle data, long campaignId) throws JSONException
        {
            if (data.containsKey("ll_actions"))
            {
                // Reads the "ll_actions" payload string as a JSON array; a missing key leaves the
                // list untouched. If parsing or reading an element throws JSONException, it
                // reaches the caller, and elements added before the failure stay in the list.
                final JSONArray actionsJson = new JSONArray(data.getString("ll_actions"));
                for (int i = 0 ; i < actionsJson.length() ; i++)
                {
                    final NotificationAction action = NotificationAction.fromJson(actionsJson.getJSONObject(i), campaignId);
                    // Entries for which NotificationAction.fromJson returns null are skipped, so
                    // the list can end up shorter than the JSON array.
                    if (action != null)
                    {
                        actions.add(action);
                    }
                }
            }

            return (T)this;
        }
    }
    //endregion

    //region Parcel

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags)
    {
        // The field order here is the wire format: the Parcel constructor reads the same fields in
        // the same order after the parent's, so a change on one side must be mirrored on the
        // other. The boolean is written as an int, 1 for true.
        super.writeToParcel(dest, flags);
        dest.writeInt(controlGroup ? 1 : 0);
        dest.writeLong(creativeId);
        dest.writeString(creativeType);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(soundFilename);
        dest.writeString(attachmentUrl);
        dest.writeString(channelId);
        dest.writeTypedList(actions);
    }

    protected NotificationCampaign(@NonNull final Parcel in)
    {
        super(in);

        final int controlGroupInt = in.readInt();
        // Only 1 maps to true, which matches the 1/0 written by writeToParcel.
        controlGroup  = (controlGroupInt == 1);
        creativeId    = in.readLong();
        creativeType  = in.readString();
        title         = in.readString();
        message       = in.readString();
        soundFilename = in.readString();
        attachmentUrl = in.readString();
        channelId     = in.readString();

        // A fresh list is filled using NotificationAction.CREATOR, the counterpart of
        // writeTypedList.
        actions = new ArrayList<>();
        in.readTypedList(actions, NotificationAction.CREATOR);
    }
    //endregion

    //region Helpers
    /**
     * Tag the analytic for a received Push message.
     *
     * @param localytics The Localytics instance to use for tagging the event.
     * @param eventName The event name to send.
     * @param message The Push message, used to determine whether a creative was displayed.
     * @param creativeId The creative id.
     * @param creativeType The creative type.
     * @param killSwitch Whether the campaign is being disabled.
     * @param testMode Whether the campaign is a test mode campaign.
     * @param extraAttributes An optional map of attributes to include in the analytic or null.
     * @return true if the event was sent.
     */
    protected boolean tagNotificationReceived(@NonNull final LocalyticsDelegate localytics, final String eventName, final String message, final String creativeId, final String creativeType, final int killSwitch, final int testMode, @Nullable final Map<String, String> extraAttributes)
    {
        // These two facts decide the reported Creative Displayed and Push Notifications Enabled
        // values.
        final boolean notificationsDisabled = localytics.areNotificationsDisabled();
        final boolean hasMessage = !TextUtils.isEmpty(message);

        final String appContext;
        // App Context is known only under auto-integration; otherwise it is reported as Not
        // Available.
        if (!localytics.isAutoIntegrate())
        {
            appContext = "Not Available";
        }
        else
        {
            appContext = localytics.isAppInForeground() ? "Foreground" : "Background";
        }

        final String creativeDisplayed;
        // Worked cases: message "Hi" gives Yes when notifications are enabled and No when they are
        // disabled, and an empty message gives Not Applicable regardless of the setting.
        if (hasMessage)
        {
            creativeDisplayed = notificationsDisabled ? "No" : "Yes";
        }
        else
        {
            creativeDisplayed = "Not Applicable";
        }

        // Create attributes.
        final HashMap<String, String> attributes = new HashMap<>();
        attributes.put(NotificationCampaign.CAMPAIGN_ID_ATTRIBUTE, String.valueOf(getCampaignId()));
        attributes.put(NotificationCampaign.CREATIVE_ID_ATTRIBUTE, creativeId);
        attributes.put(NotificationCampaign.CREATIVE_TYPE_ATTRIBUTE, creativeType);
        attributes.put(NotificationCampaign.CREATIVE_DISPLAYED_ATTRIBUTE, creativeDisplayed);
        attributes.put(NotificationCampaign.PUSH_NOTIFICATIONS_ENABLED_ATTRIBUTE, notificationsDisabled ? "No" : "Yes");
        attributes.put(NotificationCampaign.APP_CONTEXT_ATTRIBUTE, appContext);
        // The client schema version is fixed at 5, while the server one comes from the campaign.
        attributes.put("Schema Version - Client", String.valueOf(5));
        attributes.put("Schema Version - Server", String.valueOf(getSchemaVersion()));

        // Add the notification category if we are targeting Android O
        final String channelName = getChannelNameForReporting();
        // A null result (no channel support) or an empty name leaves the category attribute out.
        if (!TextUtils.isEmpty(channelName))
        {
            attributes.put(NotificationCampaign.NOTIFICATION_CHANNEL_ATTRIBUTE, channelName);
        }

        if (extraAttributes != null)
        {
            // Extra attributes are merged last, so a caller's key matching a standard one
            // overwrites it.
            attributes.putAll(extraAttributes);
        }

        // The map is built in every case, but it is only tagged and uploaded when both flags are
        // 0. For example, killSwitch 1 or testMode 1 returns false and sends nothing.
        final boolean campaignCanDisplay = killSwitch == 0 && testMode == 0;
        if (campaignCanDisplay)
        {
            localytics.tagEvent(eventName, attributes);
            localytics.upload();

            return true;
        }

        return false;
    }

    /**
     * Determine the Creative Type based on the message.
     *
     * If {@code creativeType} is non-empty then it will be returned, else "Alert" or "Silent" is returned depending on whether {@code message} is non-empty.
     *
     * @param message The message in payload.
     * @param creativeType The Creative Type in payload. If non-empty, will be returned.
     */
    /* package */ String creativeTypeForMessage(final String creativeType, final String message)
    {
        // Examples: ("", "Hi") gives Alert, (null, "") gives Silent, and ("Rich", "") gives Rich.
        String returnType;
        if (TextUtils.isEmpty(creativeType))
        {
            if (!TextUtils.isEmpty(message))
            {
                returnType = "Alert";
            }
            else
            {
                returnType = "Silent";
            }
        }
        else
        {
            returnType = creativeType;
        }

        return returnType;
    }

    @Nullable
    protected String getChannelNameForReporting()
    {
        // If we are targetting Android O get the name
        if (isTargetingAndroidO())
        {
            // With channel support, a default channel reports the configured name for its type
            // (push or places) and a custom channel reports its id. Without support the method
            // returns null, so callers omit the category.
            if (isUsingDefaultLocalyticsChannel())
            {
                if (this instanceof PushCampaign)
                {
                    return LocalyticsConfiguration.getInstance().getDefaultPushChannelName();
                }
                else
                {
                    return LocalyticsConfiguration.getInstance().getDefaultPlacesChannelName();
                }
            }
            else
            {
                return channelId;
            }
        }

        return null;
    }

    /**
     * Check at runtime whether the support library's NotificationCompat.Builder supports notification channels.
     *
     * @return true if NotificationCompat.Builder has a setChannelId method
     */
    @SuppressWarnings("WeakerAccess")
    protected static boolean isTargetingAndroidO()
    {
        try
        {
            // The reflective lookup runs on every call and sees only methods declared by
            // NotificationCompat.Builder itself, so the answer reflects the support library
            // present at runtime.
            NotificationCompat.Builder.class.getDeclaredMethod("setChannelId", String.class);

            return true;
        }
        catch (final NoSuchMethodException ignored)
        {
            return false;
        }
    }
    //endregion
}

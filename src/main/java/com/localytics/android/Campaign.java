/*
 * Campaign holds the fields shared by every message kind: a numeric id, an optional rule name and
 * A/B test tag, two version numbers and a string attribute map. Subclasses build one either
 * through the self-typed Builder, whose chained setters fill package-private fields that the
 * protected constructor copies, or from a Parcel. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. Type gives each message kind its lowercase string
 * form.
 */
package com.localytics.android;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A message that may be rendered to the user.
 */
public abstract class Campaign implements Parcelable
{
    /**
     * Valid message types.
     */
    @SuppressWarnings("JavaDoc")
    enum Type
    {
        /**
         * Each constant carries its lowercase string, so toString gives for example "inbox" for
         * INBOX rather than the enum name.
         */
        INAPP("in-app"),
        PLACES("places"),
        INBOX("inbox"),
        PUSH("push");

        private final String value;

        Type(@NonNull final String val)
        {
            this.value = val;
        }

        @Override
        public String toString()
        {
            return this.value;
        }
    }

    private final long campaignId;

    @Nullable
    private final String ruleName;

    @Nullable
    private final String abTest;

    private final long version;

    private final long schemaVersion;

    private final Map<String, String> attributes;

    /**
     * Fields never set on the builder keep their defaults: null for the rule name and A/B test, 0
     * for the id and versions. The attributes reference is the builder's own map, so the campaign
     * and the builder share one map.
     */
    protected Campaign(final Builder builder)
    {
        this.campaignId = builder.campaignId;
        this.ruleName = builder.ruleName;
        this.abTest = builder.abTest;
        this.version = builder.version;
        this.schemaVersion = builder.schemaVersion;
        this.attributes = builder.attributes;
    }

    /**
     * Gets the campaign ID.
     * @return The campaign ID.
     */
    public long getCampaignId()
    {
        return this.campaignId;
    }

    /**
     * The name of this message.
     * @return The name of the message.
     */
    @Nullable
    public String getName()
    {
        // The name is the rule name, so it is null whenever no rule name was set.
        return getRuleName();
    }

    /**
     * Gets the key-value pairs specific to this message.
     * @return A map containing key-values specific to this message.
     */
    public Map<String, String> getAttributes()
    {
        return this.attributes;
    }

    @Nullable
    protected String getRuleName()
    {
        return this.ruleName;
    }

    @Nullable
    protected String getAbTest()
    {
        return this.abTest;
    }

    protected long getVersion()
    {
        return this.version;
    }

    protected long getSchemaVersion()
    {
        return this.schemaVersion;
    }

    /**
     * T is the concrete subclass builder, so each setter's cast of this to T lets a chain such as
     * setVersion(2).setRuleName(n) keep the subclass type. The cast is sound only if a subclass
     * passes its own class as T.
     */
    static class Builder<T extends Builder<T>>
    {
        long campaignId;
        @Nullable String ruleName;
        @Nullable String abTest = null;
        long version;
        long schemaVersion;
        final Map<String, String> attributes;

        Builder()
        {
            this.attributes = new HashMap<>();
        }

        @SuppressWarnings({"unchecked", "WeakerAccess"})
        @NonNull
        T setCampaignId(final long campaignId)
        {
            this.campaignId = campaignId;
            return (T)this;
        }


        @SuppressWarnings("unchecked")
        @NonNull
        T setAbTest(@NonNull final String abTest)
        {
            this.abTest = abTest;
            return (T)this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        T setVersion(final long version)
        {
            this.version = version;
            return (T)this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        T setSchemaVersion(final long schemaVersion)
        {
            this.schemaVersion = schemaVersion;
            return (T)this;
        }

        @SuppressWarnings({"unchecked", "WeakerAccess"})
        @NonNull
        T setAttributes(@Nullable final Map<String, String> attributes)
        {
            // Attributes are merged into the map created in the constructor, not swapped in. A
            // null or empty map leaves it unchanged, and on a repeated key the later call's value
            // wins.
            if (attributes != null)
            {
                if (attributes.size() > 0)
                {
                    this.attributes.putAll(attributes);
                }
            }

            return (T)this;
        }

        @SuppressWarnings({"unchecked", "WeakerAccess"})
        @NonNull
        T setRuleName(@Nullable final String ruleName)
        {
            this.ruleName = ruleName;
            return (T)this;
        }
    }


    /** Implement the Parcelable interface */
    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags)
    {
        // Field order here is long, string, string, long, long, map. The Parcel constructor reads
        // back in this order, so both must change together.
        dest.writeLong(this.campaignId);
        dest.writeString(this.ruleName);
        dest.writeString(this.abTest);
        dest.writeLong(this.version);
        dest.writeLong(this.schemaVersion);
        dest.writeMap(this.attributes);
    }

    @SuppressWarnings("WeakerAccess")
    protected Campaign(@NonNull final Parcel in)
    {
        this.campaignId = in.readLong();
        this.ruleName = in.readString();
        this.abTest = in.readString();
        this.version = in.readLong();
        this.schemaVersion = in.readLong();
        // Passing null selects the default class loader, which is enough for a map of String keys
        // and values.
        this.attributes = in.readHashMap(null);
    }
}

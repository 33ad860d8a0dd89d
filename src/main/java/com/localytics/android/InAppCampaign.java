/*
 * Holds the display settings of one in-app message campaign as an immutable object, built by the
 * nested Builder and passed between components as a Parcelable. The Builder collects raw values.
 * While doing so it clamps the offset and resolves tri-state and string inputs against caller
 * defaults. The private constructor then derives the aspect ratio and background alpha from those
 * values. Parcel writing and the Parcel constructor must keep the same field order, and both start
 * after the superclass state.
 */
package com.localytics.android;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class InAppCampaign extends WebViewCampaign
{
    private final float aspectRatio;
    private final int offset;
    private final float backgroundAlpha;
    @Nullable private final String displayLocation;
    private final boolean dismissButtonHidden;
    @NonNull private final Localytics.InAppMessageDismissButtonLocation dismissButtonLocation;
    @Nullable private final String eventName;
    @NonNull private final Map<String, String> eventAttributes;

    private InAppCampaign(@NonNull final Builder builder)
    {
        super(builder);

        displayLocation = builder.displayLocation;
        // localCreativeUri and webViewAttributes are inherited fields. eventAttributes and
        // webViewAttributes refer to the builder's own map objects, not copies, so changing the
        // builder after build() changes this campaign's maps too.
        localCreativeUri = builder.localCreativeUri;
        eventName = builder.eventName;
        eventAttributes = builder.eventAttributes;
        webViewAttributes = builder.webViewAttributes;

        // The builder's ratio is used only for center messages with a positive ratio. Every other
        // case divides display_width by display_height from the web view attributes, so both keys
        // must hold parseable numbers or construction throws. For example, width 320 and height
        // 480 give about 0.667, while a center message with builder ratio 1.5 keeps 1.5.
        if (!"center".equals(displayLocation) || builder.aspectRatio <= 0.0f)
        {
            final float width = Float.parseFloat(webViewAttributes.get("display_width"));
            final float height = Float.parseFloat(webViewAttributes.get("display_height"));
            aspectRatio = width / height;
        }
        else
        {
            aspectRatio = builder.aspectRatio;
        }

        offset = builder.offset;

        // Zero or negative alpha falls back to 0.5, so a fully transparent background cannot come
        // through the builder: 0.0 becomes 0.5, while 0.8 stays 0.8.
        if (builder.backgroundAlpha > 0.0f)
        {
            backgroundAlpha = builder.backgroundAlpha;
        }
        else
        {
            backgroundAlpha = 0.5f;
        }

        dismissButtonHidden = builder.dismissButtonHidden;
        dismissButtonLocation = builder.dismissButtonLocation;
    }

    public float getAspectRatio()
    {
        return aspectRatio;
    }

    public int getOffset()
    {
        return offset;
    }

    public float getBackgroundAlpha()
    {
        return backgroundAlpha;
    }

    @Nullable
    public String getDisplayLocation()
    {
        return displayLocation;
    }

    public boolean isDismissButtonHidden()
    {
        return dismissButtonHidden;
    }

    @NonNull
    public Localytics.InAppMessageDismissButtonLocation getDismissButtonLocation()
    {
        return dismissButtonLocation;
    }

    @Nullable
    public String getEventName()
    {
        return eventName;
    }

    @NonNull
    public Map<String, String> getEventAttributes()
    {
        return eventAttributes;
    }

    /**
     * Builds a fresh map on each call. ampCampaignId holds the campaign id as decimal text. ampAB
     * is added only when the A/B value is neither null nor empty, so a campaign without one yields
     * exactly four keys.
     */
    @Override
    @NonNull
    protected Map<String, String> getExtraCampaignEventAttributes(@NonNull final String ampAction)
    {
        final Map<String, String> extraAttributes = new HashMap<>();
        extraAttributes.put("ampAction", ampAction);
        extraAttributes.put("type", "In-App");
        extraAttributes.put("ampCampaignId", Long.toString(getCampaignId()));
        extraAttributes.put("ampCampaign", getRuleName());

        if (!TextUtils.isEmpty(getAbTest()))
        {
            extraAttributes.put("ampAB", getAbTest());
        }

        return extraAttributes;
    }

    @Override
    @NonNull
    protected String getConversionEventName()
    {
        return "ampView";
    }

    @Override
    @NonNull
    @SuppressLint("DefaultLocale")
    public String toString()
    {
        return "[InAppCampaign] campaign id=" + getCampaignId() + " | creative id=" + getAbTest() + " | version=" + getVersion() + " | attributes=" + getAttributes() + " | event attributes=" + eventAttributes;
    }

    /**
     * Setters return the builder for chaining. Numeric fields left unset stay zero, which the
     * constructor turns into the derived aspect ratio and the 0.5 alpha.
     */
    static class Builder extends Campaign.Builder<InAppCampaign.Builder>
    {
        @Nullable String displayLocation = null;
        @Nullable Uri localCreativeUri = null;
        @Nullable String eventName = null;
        @NonNull final Map<String, String> eventAttributes = new HashMap<>();
        @NonNull final Map<String, String> webViewAttributes = new HashMap<>();

        float aspectRatio;
        int offset;
        float backgroundAlpha;
        boolean dismissButtonHidden;
        @NonNull Localytics.InAppMessageDismissButtonLocation dismissButtonLocation;

        @NonNull
        InAppCampaign.Builder setDisplayLocation(@Nullable final String displayLocation)
        {
            this.displayLocation = displayLocation;
            return this;
        }

        @NonNull
        InAppCampaign.Builder setLocalCreativeUri(@Nullable final Uri uri)
        {
            this.localCreativeUri = uri;
            return this;
        }

        @NonNull
        InAppCampaign.Builder setAspectRatio(final float aspectRatio)
        {
            this.aspectRatio = aspectRatio;
            return this;
        }

        /**
         * Negative offsets are clamped to zero, so -10 is stored as 0, while 0 and 24 pass through
         * unchanged.
         */
        @NonNull
        InAppCampaign.Builder setOffset(final int offset)
        {
            if (offset >= 0)
            {
                this.offset = offset;
            }
            else
            {
                this.offset = 0;
            }

            return this;
        }

        @NonNull
        InAppCampaign.Builder setBackgroundAlpha(final float backgroundAlpha)
        {
            this.backgroundAlpha = backgroundAlpha;
            return this;
        }

        /**
         * Reads a tri-state integer. Any negative value takes the caller's default, 0 means shown
         * and any positive value means hidden. For example, -1 with default true gives true, and 2
         * gives true.
         */
        @NonNull
        InAppCampaign.Builder setDismissButtonHidden(final int dismissButtonHidden, final boolean dismissButtonHiddenDefault)
        {
            if (dismissButtonHidden < 0)
            {
                this.dismissButtonHidden = dismissButtonHiddenDefault;
            }
            else
            {
                this.dismissButtonHidden = dismissButtonHidden > 0;
            }

            return this;
        }

        /**
         * Matching ignores case, so LEFT or Right also match. Null or any other text takes the
         * supplied default.
         */
        @NonNull
        InAppCampaign.Builder setDismissButtonLocation(@Nullable final String dismissButtonLocation, @NonNull final Localytics.InAppMessageDismissButtonLocation dismissButtonLocationDefault)
        {
            if ("left".equalsIgnoreCase(dismissButtonLocation))
            {
                this.dismissButtonLocation = Localytics.InAppMessageDismissButtonLocation.LEFT;
            }
            else if ("right".equalsIgnoreCase(dismissButtonLocation))
            {
                this.dismissButtonLocation = Localytics.InAppMessageDismissButtonLocation.RIGHT;
            }
            else
            {
                this.dismissButtonLocation = dismissButtonLocationDefault;
            }

            return this;
        }

        @NonNull
        InAppCampaign.Builder setEventName(@NonNull final String eventName)
        {
            this.eventName = eventName;
            return this;
        }

        /**
         * Merges into the existing map instead of replacing it. Repeated calls accumulate keys, a
         * later value overwrites an earlier one for the same key, and null or empty input changes
         * nothing.
         */
        @NonNull
        InAppCampaign.Builder setEventAttributes(@Nullable final Map<String, String> eventAttributes)
        {
            if (eventAttributes != null && eventAttributes.size() > 0)
            {
                this.eventAttributes.putAll(eventAttributes);
            }

            return this;
        }

        /**
         * Uses the same merge rules as setEventAttributes. The merged map later supplies
         * display_width and display_height to the constructor.
         */
        @NonNull
        InAppCampaign.Builder setWebViewAttributes(@Nullable final Map<String, String> webViewAttributes)
        {
            if (webViewAttributes != null && webViewAttributes.size() > 0)
            {
                this.webViewAttributes.putAll(webViewAttributes);
            }

            return this;
        }

        @NonNull
        InAppCampaign build()
        {
            return new InAppCampaign(this);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Each field is written in a fixed order that the Parcel constructor reads back one for one,
     * so adding or reordering a field here needs the same change there. The boolean travels as 1
     * or 0, and the enum travels as a Serializable.
     */
    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(displayLocation);
        dest.writeValue(localCreativeUri);
        dest.writeString(eventName);
        dest.writeMap(eventAttributes);
        dest.writeMap(webViewAttributes);
        dest.writeFloat(aspectRatio);
        dest.writeInt(offset);
        dest.writeFloat(backgroundAlpha);
        dest.writeInt(dismissButtonHidden ? 1 : 0);
        dest.writeSerializable(dismissButtonLocation);
    }

    private InAppCampaign(@NonNull final Parcel in)
    {
        super(in);

        displayLocation = in.readString();
        localCreativeUri = (Uri) in.readValue(null);
        eventName = in.readString();
        eventAttributes = in.readHashMap(null);
        webViewAttributes = in.readHashMap(null);

        aspectRatio = in.readFloat();
        offset = in.readInt();
        backgroundAlpha = in.readFloat();
        // Any positive integer reads as true, which matches the 1 written for a hidden button.
        dismissButtonHidden = in.readInt() > 0;
        dismissButtonLocation = (Localytics.InAppMessageDismissButtonLocation) in.readSerializable();
    }

    public static final Parcelable.Creator<InAppCampaign> CREATOR = new Parcelable.Creator<InAppCampaign>()
    {
        @Override
        @NonNull
        public InAppCampaign createFromParcel(@NonNull final Parcel source)
        {
            return new InAppCampaign(source);
        }

        @Override
        @NonNull
        public InAppCampaign[] newArray(final int size)
        {
            return new InAppCampaign[size];
        }
    };
}

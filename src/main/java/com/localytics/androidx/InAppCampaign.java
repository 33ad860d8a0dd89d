/*
 * Immutable in-app message campaign, built by a nested Builder and passed between components as a
 * Parcelable. The Builder collects display location, creative URI, event data, web view attributes
 * and layout settings, and normalizes offset, dismiss-button visibility and dismiss-button
 * location as they are set. The private constructor then derives the aspect ratio and defaults the
 * background alpha. writeToParcel and the Parcel constructor must keep the same field order after
 * the superclass data. The two overrides supply the in-app specific attributes and conversion
 * event name for campaign events.
 */
package com.localytics.androidx;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * POJO that holds the attributes of an in-app message
 */
public final class InAppCampaign extends WebViewCampaign {
    @Nullable
    private final String displayLocation;

    private final float aspectRatio;
    private final int offset;
    private final float backgroundAlpha;
    private final boolean dismissButtonHidden;
    @NonNull private final Localytics.InAppMessageDismissButtonLocation dismissButtonLocation;

    @Nullable private final String eventName;
    @NonNull private final Map<String, String> eventAttributes;

    private InAppCampaign(@NonNull InAppCampaign.Builder builder) {
        super(builder);
        displayLocation = builder.displayLocation;
        // localCreativeUri and webViewAttributes are inherited fields, so they are filled here
        // from the builder rather than declared in this class.
        localCreativeUri = builder.localCreativeUri;
        eventName = builder.eventName;
        eventAttributes = builder.eventAttributes;
        webViewAttributes = builder.webViewAttributes;

        // Only a "center" message with a positive builder ratio keeps that ratio. Otherwise the
        // ratio is display_width / display_height from the web view attributes; for example "320"
        // and "480" give about 0.667. A missing key makes Float.parseFloat throw
        // NullPointerException, and non-numeric text makes it throw NumberFormatException.
        if ("center".equals(displayLocation) &&
                !(builder.aspectRatio <= 0)) {
            aspectRatio = builder.aspectRatio;
        } else {
            final float width = Float.parseFloat(webViewAttributes.get("display_width"));
            final float height = Float.parseFloat(webViewAttributes.get("display_height"));
            aspectRatio = width / height;
        }
        offset = builder.offset;
        // Zero or negative alpha falls back to 0.5. This includes the builder's unset default of
        // 0.
        if (builder.backgroundAlpha > 0) {
            backgroundAlpha = builder.backgroundAlpha;
        } else {
            backgroundAlpha = 0.5f; /* 50% default */
        }
        dismissButtonHidden = builder.dismissButtonHidden;
        dismissButtonLocation = builder.dismissButtonLocation;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public int getOffset() {
        return offset;
    }

    public float getBackgroundAlpha() {
        return backgroundAlpha;
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getDisplayLocation() {
        return displayLocation;
    }

    public boolean isDismissButtonHidden() {
        return dismissButtonHidden;
    }

    @NonNull
    public Localytics.InAppMessageDismissButtonLocation getDismissButtonLocation() {
        return dismissButtonLocation;
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getEventName() {
        return eventName;
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public Map<String, String> getEventAttributes() {
        return eventAttributes;
    }

    @Override
    @NonNull
    protected Map<String, String> getExtraCampaignEventAttributes(@Nullable final String action) {
        final HashMap<String, String> extraAttributes = new HashMap<>();
        if (!TextUtils.isEmpty(action)) {
            extraAttributes.put("ampAction", action);
        }
        extraAttributes.put("type", "In-App");
        extraAttributes.put("ampCampaignId", Long.toString(getCampaignId()));
        extraAttributes.put("ampCampaign", getRuleName());
        if (!TextUtils.isEmpty(getAbTest())) {
            extraAttributes.put("ampAB", getAbTest());
        }
        return extraAttributes;
    }

    @Override
    @NonNull
    protected String getConversionEventName() {
        return "ampView";
    }

    @SuppressLint("DefaultLocale")
    @Override
    @NonNull
    public String toString() {
        // The "creative id" label prints the getAbTest value.
        return
                "[InAppCampaign] campaign id=" + getCampaignId()
                        + " | creative id=" + getAbTest()
                        + " | version=" + getVersion()
                        + " | attributes=" + getAttributes()
                        + " | event attributes=" + eventAttributes;
    }

    /**
     * Setters return this so calls can be chained. Unset primitives keep Java defaults (0 and
     * false). dismissButtonLocation stays null until setDismissButtonLocation is called, so call
     * it before build.
     */
    static class Builder extends Campaign.Builder<InAppCampaign.Builder> {
        /** Display location of the in-app */
        @Nullable String displayLocation = null;

        /** local creative for in-app */
        @Nullable Uri localCreativeUri = null;
        /** Event name of the in-app */
        @Nullable String eventName = null;
        /** Event attributes of the in-app */
        @NonNull final Map<String, String> eventAttributes = new HashMap<>();
        /** Attributes for the web view */
        @NonNull final Map<String, String> webViewAttributes = new HashMap<>();

        /**
         * Left at 0, this makes the campaign constructor compute the ratio from the web view width
         * and height.
         */
        float aspectRatio;
        int offset;
        float backgroundAlpha;
        boolean dismissButtonHidden;
        @NonNull
        Localytics.InAppMessageDismissButtonLocation dismissButtonLocation;

        @NonNull
        InAppCampaign.Builder setDisplayLocation(@Nullable final String displayLocation) {
            this.displayLocation = displayLocation;
            return this;
        }

        @NonNull
        InAppCampaign.Builder setLocalCreativeUri(@Nullable final Uri localCreativeUri) {
            this.localCreativeUri = localCreativeUri;
            return this;
        }

        @NonNull
        Builder setAspectRatio(final float aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        @NonNull
        Builder setOffset(final int offset) {
            // Negative offsets are clamped to 0; for example -10 becomes 0 and 25 stays 25.
            if (offset >= 0) {
                this.offset = offset;
            } else {
                this.offset = 0;
            }
            return this;
        }

        @NonNull
        Builder setBackgroundAlpha(final float backgroundAlpha) {
            this.backgroundAlpha = backgroundAlpha;
            return this;
        }

        @NonNull
        Builder setDismissButtonHidden(final int dismissButtonHidden, boolean fromLocalDevice) {
            // The int has three states. Negative means unspecified, so fromLocalDevice decides.
            // Zero means shown, and positive means hidden. For example, (-1, true) hides the
            // button and (0, true) shows it.
            if (dismissButtonHidden < 0) {
                /* use default button visibility from local device */
                this.dismissButtonHidden = fromLocalDevice;
            } else{
                this.dismissButtonHidden = (dismissButtonHidden > 0);
            }
            return this;
        }

        @NonNull
        Builder setDismissButtonLocation(@Nullable String location, @NonNull Localytics.InAppMessageDismissButtonLocation locationDefault) {
            // The match is case-insensitive, so "LEFT" or "Right" are accepted. Any other text,
            // including null, takes locationDefault.
            if ("left".equalsIgnoreCase(location)) {
                dismissButtonLocation = Localytics.InAppMessageDismissButtonLocation.LEFT;
            } else if ("right".equalsIgnoreCase(location)) {
                dismissButtonLocation = Localytics.InAppMessageDismissButtonLocation.RIGHT;
            } else {
                /* fall back to the given default location */
                dismissButtonLocation = locationDefault;
            }
            return this;
        }

        @NonNull
        Builder setEventName(@NonNull String eventName) {
            this.eventName = eventName;
            return this;
        }

        @NonNull
        Builder setEventAttributes(@Nullable Map<String, String> eventAttributes) {
            // Entries merge into the builder's existing map instead of replacing it. Repeated
            // calls accumulate, and later keys overwrite earlier ones. A null or empty map changes
            // nothing.
            if (eventAttributes != null && eventAttributes.size() > 0) {
                this.eventAttributes.putAll(eventAttributes);
            }
            return this;
        }

        @NonNull
        Builder setWebViewAttributes(@Nullable Map<String, String> webViewAttributes) {
            // Merges in the same way as setEventAttributes. The constructor later reads
            // display_width and display_height from this map when it must derive the aspect ratio.
            if (webViewAttributes != null && webViewAttributes.size() > 0) {
                this.webViewAttributes.putAll(webViewAttributes);
            }
            return this;
        }

        @NonNull
        InAppCampaign build() {
            // The campaign stores the builder's own map instances. Changing the builder's maps
            // after build also changes the campaign.
            return new InAppCampaign(this);
        }
    }

    // --------------------
    // Parcelable
    // --------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        // Every write below must mirror the read order in the Parcel constructor. A mismatch would
        // shift all later fields.
        super.writeToParcel(dest, flags);
        dest.writeString(displayLocation);
        // writeValue is used because the Uri may be null, and readValue on the other side restores
        // either case.
        dest.writeValue(localCreativeUri);
        dest.writeString(eventName);
        // Maps travel as Bundles made by Utils.convertMapToBundle and are turned back into string
        // maps on read.
        final Bundle eventAttrsBundle = Utils.convertMapToBundle(eventAttributes);
        eventAttrsBundle.setClassLoader(getClass().getClassLoader());
        dest.writeBundle(eventAttrsBundle);
        final Bundle webViewAttrsBundle = Utils.convertMapToBundle(webViewAttributes);
        webViewAttrsBundle.setClassLoader(getClass().getClassLoader());
        dest.writeBundle(webViewAttrsBundle);
        dest.writeFloat(aspectRatio);
        dest.writeInt(offset);
        dest.writeFloat(backgroundAlpha);
        // The boolean is written as 1 or 0. The read side treats any positive value as true.
        dest.writeInt(dismissButtonHidden ? 1 : 0);
        // The enum is written as a Serializable and cast back on read.
        dest.writeSerializable(dismissButtonLocation);
    }

    private InAppCampaign(@NonNull final Parcel in) {
        // The superclass part must be consumed first, because writeToParcel wrote it first.
        super(in);
        displayLocation = in.readString();
        localCreativeUri = (Uri)in.readValue(getClass().getClassLoader());
        eventName = in.readString();
        eventAttributes = Utils.convertBundleToStringMap(in.readBundle(getClass().getClassLoader()));
        webViewAttributes = Utils.convertBundleToStringMap(in.readBundle(getClass().getClassLoader()));
        // Aspect ratio and alpha are restored as written. The builder constructor's derivation and
        // default are not run again here.
        aspectRatio = in.readFloat();
        offset = in.readInt();
        backgroundAlpha = in.readFloat();
        dismissButtonHidden = in.readInt() > 0;
        dismissButtonLocation = (Localytics.InAppMessageDismissButtonLocation) in.readSerializable();
    }

    /**
     * Android uses this CREATOR to rebuild single campaigns and arrays from a Parcel.
     */
    public static final Parcelable.Creator<InAppCampaign> CREATOR = new Parcelable.Creator<InAppCampaign>() {
        @NonNull
        @Override
        public InAppCampaign createFromParcel(@NonNull final Parcel source) {
            return new InAppCampaign(source);
        }

        @NonNull
        @Override
        public InAppCampaign[] newArray(final int size) {
            return new InAppCampaign[size];
        }
    };
}

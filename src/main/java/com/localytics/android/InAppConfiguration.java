package com.localytics.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;

/**
 * Display settings for one in-app message, seeded from its campaign and adjustable through the
 * public setters before display. Parcelable so it can be passed along with the campaign.
 */
public final class InAppConfiguration implements Parcelable
{
    private final InAppCampaign campaign;
    @Nullable private final String campaignDisplayLocation;
    @Nullable private Bitmap dismissButtonImage;
    @Nullable private Localytics.InAppMessageDismissButtonLocation dismissButtonLocation;
    private boolean dismissButtonHidden;
    private float aspectRatio;
    private float backgroundAlpha;
    private int offsetDps;

    InAppConfiguration(@NonNull final InAppCampaign campaign,
                       @Nullable final Bitmap defaultDismissImageButton)
    {
        this.campaign = campaign;

        // The display location is fixed here, and the setters below accept or reject values based
        // on it.
        campaignDisplayLocation = campaign.getDisplayLocation();
        dismissButtonImage = defaultDismissImageButton;
        dismissButtonLocation = campaign.getDismissButtonLocation();
        dismissButtonHidden = campaign.isDismissButtonHidden();
        aspectRatio = campaign.getAspectRatio();

        // Only full-screen and center messages dim the background; banners start fully
        // transparent.
        if (isFullScreenCampaign() || isCenterCampaign())
        {
            backgroundAlpha = campaign.getBackgroundAlpha();
        }
        else
        {
            backgroundAlpha = 0.0f;
        }

        offsetDps = campaign.getOffset();
    }

    /**
     * This does a string comparison to check if the Campaign is a Center Campaign.
     *
     * @return true if it is a Center Campaign
     */
    public boolean isCenterCampaign()
    {
        return "center".equals(campaignDisplayLocation);
    }

    public boolean isTopBannerCampaign()
    {
        return "top".equals(campaignDisplayLocation);
    }

    public boolean isBottomBannerCampaign()
    {
        return "bottom".equals(campaignDisplayLocation);
    }

    public boolean isFullScreenCampaign()
    {
        return "full".equals(campaignDisplayLocation);
    }

    /**
     * Set the aspect ratio of your In-App message.
     *
     * @param aspectRatio Used to calculate how to generate the WebView for In-App. Must be greater than 0 and is only relevant for Center In-App.
     */
    public void setAspectRatio(final float aspectRatio)
    {
        // Accepted only for center campaigns and only when positive. Anything else is logged and
        // leaves the current value unchanged.
        if (isCenterCampaign())
        {
            if (aspectRatio <= 0.0f)
            {
                Localytics.Log.w("Aspect Ratios must be greater than 0.");
                return;
            }

            this.aspectRatio = aspectRatio;
        }
        else
        {
            Localytics.Log.w("Aspect Ratios can only be set for center In-App campaigns.");
        }
    }

    float getAspectRatio()
    {
        // Returns the reciprocal of the stored width / height. For 320 x 480 the stored value is
        // about 0.667 and the result is 1.5.
        return 1.0f / aspectRatio;
    }

    float getBackgroundAlpha()
    {
        return backgroundAlpha;
    }

    /** Set the alpha value for the background of an In-App message. Banner In-App messages are not affected.
     *
     * @param backgroundAlpha A number between 0 and 1 where 0 indicates transparent and 1 is fully opaque.
     */
    public void setBackgroundAlpha(final float backgroundAlpha)
    {
        // Banner campaigns reject any change. Otherwise only values from 0 to 1 inclusive are
        // stored; out-of-range values are logged and ignored.
        if (!isTopBannerCampaign() && !isBottomBannerCampaign())
        {
            if (backgroundAlpha < 0.0f || backgroundAlpha > 1.0f)
            {
                Localytics.Log.w("Alpha must be set to a value between 0 and 1.");
            }
            else
            {
                this.backgroundAlpha = backgroundAlpha;
            }
        }
        else
        {
            Localytics.Log.w("Background transparency cannot be set on banner In-App campaigns.");
        }
    }

    /** Control how much distance in DP your In-App message should have from the edge of the screen.
     *
     * @param offsetDps The distance in DP.
     */
    public void setBannerOffsetDps(final int offsetDps)
    {
        // Unlike the campaign builder, this does not clamp, so negative values are stored as
        // given.
        this.offsetDps = offsetDps;
    }

    int getBannerOffsetDps()
    {
        return offsetDps;
    }

    public void setDismissButtonLocation(final Localytics.InAppMessageDismissButtonLocation dismissButtonLocation)
    {
        this.dismissButtonLocation = dismissButtonLocation;
    }

    /** Return the dismiss button location, taken from the campaign unless it was set afterwards.
     *
     * @return The location if it is set, otherwise null.
     */
    @Nullable
    Localytics.InAppMessageDismissButtonLocation getDismissButtonLocation()
    {
        return dismissButtonLocation;
    }

    /** Set the dismiss button image for this In-App message.
     * </p><code>INSTEAD OF:</code>
     * <pre>{@code
     * final InAppConfiguration configuration;
     * final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
     * configuration.setDismissButtonImage(context.getResources(), bitmap);
     * }</pre>
     * <code>USE:</code>
     * <pre>{@code
     * final InAppConfiguration configuration;
     * configuration.setDismissButtonImage(context.getResources(), id);
     * }</pre>
     *
     * @param resources The resources to where #id exists.
     * @param id The reference to a resource to be used as the image.
     *
     * @see InAppConfiguration#setDismissButtonImage(Resources, Bitmap)
     */
    public void setDismissButtonImage(@NonNull final Resources resources, @DrawableRes final int id)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        // Decodes at 32 bits per pixel, the same config used for the stored copy.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        final Bitmap bitmap = BitmapFactory.decodeResource(resources, id, options);

        // A failed decode leaves the current image in place.
        if (bitmap == null)
        {
            Localytics.Log.w("Cannot load the new dismiss button image. Is the resource id correct?");
        }
        else
        {
            setDismissButtonImage(resources, bitmap);
        }
    }

    /** Set the dismiss button image for this In-App message.
     * </p><code>INSTEAD OF:</code>
     * <pre>{@code
     * final InAppConfiguration configuration;
     * final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
     * configuration.setDismissButtonImage(context.getResources(), bitmap);
     * }</pre>
     * <code>USE:</code>
     * <pre>{@code
     * final InAppConfiguration configuration;
     * configuration.setDismissButtonImage(context.getResources(), id);
     * }</pre>
     *
     * @param resources The resources would be used for density
     * @param bitmap The bitmap to use.
     *
     * @see BitmapFactory
     * @see InAppConfiguration#setDismissButtonImage(Resources, int)
     */
    public void setDismissButtonImage(@NonNull final Resources resources, @Nullable final Bitmap bitmap)
    {
        if (bitmap == null)
        {
            // Passing null removes the dismiss button image.
            dismissButtonImage = null;
        }
        else
        {
            // Scale the image so that its longest side is at most 40dp
            final float maxSideSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, resources.getDisplayMetrics());
            final Bitmap newImage = InAppDialogFragment.scaleDownBitmap(bitmap, maxSideSize);
            // Stores an immutable ARGB_8888 copy of the scaled bitmap.
            dismissButtonImage = newImage.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    @Nullable
    Bitmap getDismissButtonImage()
    {
        return dismissButtonImage;
    }

    public void setDismissButtonVisibility(final int visibility)
    {
        switch (visibility)
        {
            // INVISIBLE and GONE both hide the button; VISIBLE and any other value show it.
            case View.INVISIBLE:
            case View.GONE:
                dismissButtonHidden = true;
                break;
            case View.VISIBLE:
            default:
                dismissButtonHidden = false;
        }
    }

    boolean isDismissButtonHidden()
    {
        return dismissButtonHidden;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags)
    {
        // Write order must match the Parcel constructor exactly.
        dest.writeParcelable(campaign, flags);
        dest.writeString(campaignDisplayLocation);
        // The enum travels by name and is restored with valueOf; a null location travels as null.
        dest.writeString(dismissButtonLocation == null ? null : dismissButtonLocation.name());
        dest.writeInt(dismissButtonHidden ? 1 : 0);
        dest.writeFloat(aspectRatio);
        dest.writeParcelable(dismissButtonImage, flags);
        dest.writeFloat(backgroundAlpha);
        dest.writeInt(offsetDps);
    }

    private InAppConfiguration(@NonNull final Parcel in)
    {
        // The class loader is needed to recreate the nested Parcelable campaign.
        campaign = in.readParcelable(InAppCampaign.class.getClassLoader());
        campaignDisplayLocation = in.readString();
        final String location = in.readString();
        dismissButtonLocation = location == null ? null : Localytics.InAppMessageDismissButtonLocation.valueOf(location);
        dismissButtonHidden = in.readInt() > 0;
        aspectRatio = in.readFloat();
        dismissButtonImage = in.readParcelable(Bitmap.class.getClassLoader());
        backgroundAlpha = in.readFloat();
        offsetDps = in.readInt();
    }

    public static final Parcelable.Creator<InAppConfiguration> CREATOR = new Parcelable.Creator<InAppConfiguration>()
    {
        @Override
        @NonNull
        public InAppConfiguration createFromParcel(@NonNull final Parcel source)
        {
            return new InAppConfiguration(source);
        }

        @Override
        @NonNull
        public InAppConfiguration[] newArray(final int size)
        {
            return new InAppConfiguration[size];
        }
    };
}

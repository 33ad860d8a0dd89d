package com.localytics.androidx;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An object that contains the configuration of values derived from an html creative of a campaign.
 * Each campaign type that has HTML can have its own version of this class as it is expected for each to have different key/value pairs.
 *
 */
abstract class WebViewCampaignConfiguration implements Parcelable
{
	public static final float DEFAULT_VIDEO_CONVERSION_PERCENTAGE = 70f;
	/**
	 * Group 1 is the quoted data-localytics value of a viewport meta tag; name must appear before
	 * data-localytics, and '.' does not cross line breaks.
	 */
	protected static Pattern FILE_META_TAG_REGEX = Pattern.compile("<meta[\\s]*.+name[\\s]*=[\\s]*[\"']viewport[\"'].*[\\s]data-localytics[\\s]*=[\\s]*[\"']([^\"']*)[\"'].*>");
	protected float videoConversionPercentage;
	protected MarketingLogger logger;

	WebViewCampaignConfiguration(final MarketingLogger logger)
	{
		this.logger = logger;
	}

	/**
	 * Sets this object's properties with values pulled from the HTML creative.
	 *
	 * @param htmlFileLocation path of the local html file
	 * @param appContext       available for reading the asset
	 */
	protected void updateValuesWithContentsOfCreative(final String htmlFileLocation,
	                                                  final Context appContext)
	{
		// Subclasses get an empty array when no path, tag or value is found.
		final String[] keyValPairs = getKeyValueConfigurationForCreative(htmlFileLocation, appContext);
		handleKeyValuePairs(keyValPairs);
	}

	/**
	 * Gets the key value configurations in the string array form from the meta tag of the given HTML file.
	 *
	 * @param filePath the path of the HTML file to examine, either a file or an android_asset path
	 * @param context  used for reading assets
	 * @return String array of key value pairs contained in the meta tag.
	 */
	protected String[] getKeyValueConfigurationForCreative(final String filePath, final Context context)
	{
		// Default empty array if nothing is found
		String[] result = new String[0];

		if (!TextUtils.isEmpty(filePath))
		{
			final String fp;

			if (filePath.startsWith("file://"))
			{
				fp = filePath.substring("file://".length());
			}
			else
			{
				fp = filePath;
			}

			final String fileContents;

			if (fp.startsWith("/android_asset"))
			{
				fileContents = Utils.readAssetToString(fp, context, logger);
			}
			else
			{
				fileContents = Utils.readFileToString(fp, logger);
			}

			final Matcher matcher = FILE_META_TAG_REGEX.matcher(fileContents);

			// Only the first matching meta tag is used.
			if (matcher.find())
			{
				final String contentString = matcher.group(1);

				if (!TextUtils.isEmpty(contentString))
				{
					// "a=1,b=2" gives ["a=1", "b=2"]; spaces are kept and trailing empty entries
					// are dropped.
					result = contentString.split(",");
				}
			}
		}

		return result;
	}

	/**
	 * Handles the key value pair and sets this object's values.
	 *
	 * @param keyValuePairs the string array of key value pairs.
	 */
	protected abstract void handleKeyValuePairs(String[] keyValuePairs);

	/**
	 * Gets the current videoConversionPercentage.
	 *
	 * @return videoConversionPercentage
	 */
	public float getVideoConversionPercentage()
	{
		return videoConversionPercentage;
	}

	/**
	 * Sets the video conversion percentage, values outside of 0-100 will be rounded to the closest boundary.
	 *
	 * @param videoConversionPercentage the percentage float value, anything less than 0 will be rounded to 0, anything more than 100 will be rounded to 100.
	 */
	public void setVideoConversionPercentage(final float videoConversionPercentage)
	{
		// Clamps to 0-100, e.g. -5 becomes 0 and 150 becomes 100.
		this.videoConversionPercentage = Math.max(videoConversionPercentage, 0);
		this.videoConversionPercentage = Math.min(this.videoConversionPercentage, 100);
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		// Only the percentage is parcelled; the read order in the Parcel constructor must match.
		dest.writeFloat(this.videoConversionPercentage);
	}

	protected WebViewCampaignConfiguration(final Parcel in)
	{
		this.videoConversionPercentage = in.readFloat();
		// The logger is not parcelled, so it is taken again from the LocalyticsManager instance.
		logger = MarketingLogger.get(LocalyticsManager.getInstance());
	}
}

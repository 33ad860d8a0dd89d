package com.localytics.androidx;

import android.net.Uri;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a campaign whose creative is displayed in a web view.
 *
 */
public abstract class WebViewCampaign extends Campaign
{
	@Nullable
	protected Uri localCreativeUri;
	protected Map<String, String> webViewAttributes;


	@Nullable
	public Uri getCreativeFilePath()
	{
		return localCreativeUri;
	}

	/**
	 * Subclass builders pass through to Campaign; the creative URI and web view attributes are not
	 * set here.
	 */
	protected WebViewCampaign(Builder<?> builder)
	{
		super(builder);
	}

	protected WebViewCampaign(@NonNull final Parcel in)
	{
		super(in);
	}

	@Override
	public void writeToParcel(@NonNull final Parcel dest, final int flags)
	{
		// Only Campaign state is written; the Parcel constructor reads back only that, so both
		// must change together.
		super.writeToParcel(dest, flags);
	}

	protected Map<String, String> getWebViewAttributes()
	{
		return webViewAttributes;
	}

	/**
	 * Get the extra event specific campaign details to be added to the event.
	 *
	 * @param action Marketing action for which the attributes are being retrieved.
	 * @return A map of campaign related details to be tagged with the event.
	 */
	@NonNull
	protected abstract Map<String, String> getExtraCampaignEventAttributes(@NonNull String action);

	/**
	 * Get the event name to use when tagging a conversion event for this campaign.
	 *
	 * @return The marketing event name.
	 */
	@NonNull
	protected abstract String getConversionEventName();

	/**
	 * Tags an impression or conversion event for this {@link WebViewCampaign} object.
	 *
	 * @param localytics     The Localytics API instance used by the SDK.
	 * @param action         The marketing action associated with the event being tagged.
	 * @param logger         The logger used to record the impression.
	 * @param impressionType The type of impression being logged.
	 */
	void tagCampaignEvent(@NonNull final LocalyticsDelegate localytics,
	                      @NonNull final String action,
	                      final MarketingLogger logger,
	                      final String impressionType)
	{
		// Any exception from building attributes, logging, tagging or uploading is caught and
		// logged with the action, so callers never see it.
		try
		{
			// Create the tag dictionary
			final Map<String, String> attributes = getImpressionEventAttributes(action);
			final String conversionEventName = getConversionEventName();

			// The impression is logged before the event is tagged, and both receive the same
			// attribute map.
			logger.logWebViewImpression(this, attributes, impressionType);
			localytics.tagEvent(conversionEventName, attributes);
			// An upload is requested right after every tagged campaign event.
			localytics.upload();

			// The attribute dump is built only when logging is enabled, so its cost is skipped
			// otherwise.
			if (localytics.isLoggingEnabled())
			{
				final StringBuilder stringBuilder = new StringBuilder();

				for (final Map.Entry<String, String> entry : attributes.entrySet())
				{
					stringBuilder.append(" Key = ").append(entry.getKey()).append(", Value = ").append(entry.getValue());
				}

				logger.log(Logger.LogLevel.VERBOSE, String.format("Marketing event tagged successfully.\n   Attributes Dictionary = \n%s", stringBuilder.toString()));
			}
		}
		catch (Exception ex)
		{
			logger.log(Logger.LogLevel.ERROR, String.format("Failed to tag marketing action: %s", action), ex);
		}
	}

	/**
	 * Builds a new map on every call; extra campaign attributes are added last, so they replace
	 * either schema key if names collide.
	 */
	Map<String, String> getImpressionEventAttributes(@NonNull final String action)
	{
		final Map<String, String> result = new HashMap<>();

		result.put("Schema Version - Client", String.valueOf(5));

		// The server schema version is only added when the campaign has one
		if (getSchemaVersion() != 0)
		{
			result.put("Schema Version - Server", Long.toString(getSchemaVersion()));
		}

		// Add the extra campaign meta data that we want to have when logging the event
		result.putAll(getExtraCampaignEventAttributes(action));

		return result;
	}
}

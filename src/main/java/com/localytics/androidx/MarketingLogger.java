/*
 * Builds structured JSON log records that follow marketing campaigns through their life: in-app
 * triggering and qualification, web view impressions and deep links, push receipt and display,
 * push-to-inbox storage, inbox use and places region matches. Each record is passed as a string to
 * the inherited liveLog. Every record method has the same shape: a top-level object with a type
 * category, a readable text line and, in most cases, a metadata object. A JSONException is caught
 * and reported through log at ERROR level instead of reaching the caller. Private helpers turn a
 * campaign's runtime class and rule name into the type, name and rule strings, so the same
 * campaign gets the same labels in every message. logCampaignsDownloaded also reports the
 * on-device campaign ids to the delegate as a state change.
 */
package com.localytics.androidx;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Logger with the second constructor argument fixed to true. All output goes through the
 * inherited liveLog and log methods and the inherited delegate field.
 */
class MarketingLogger extends Logger {
    private static MarketingLogger INSTANCE;
    /**
     * Labels callers pass as triggerType to logInAppTrigger. getInAppTriggerText treats event and
     * trigger the same, live_preview as the live previewer, and any other value, test_mode
     * included, as test mode.
     */
    static final String EVENT_TRIGGER_TYPE = "event";
    static final String TRIGGER_TRIGGER_TYPE = "trigger";
    static final String TEST_MODE_TRIGGER_TYPE = "test_mode";
    static final String LIVE_PREVIEW_TRIGGER_TYPE = "live_preview";
    /**
     * Labels for where an in-app impression came from. They are plain strings, so one passed as
     * logWebViewImpression's source is copied unchanged into metadata.source.
     */
    static final String IN_APP_IMPRESSION_TYPE_QP = "query_param";
    static final String IN_APP_IMPRESSION_TYPE_DISMISS = "dismiss";
    static final String IN_APP_IMPRESSION_TYPE_JS = "js";
    static final String IN_APP_IMPRESSION_TYPE_MANUAL = "manual";

    /**
     * Creates the shared instance lazily. The delegate argument matters only on the first call;
     * later calls return the existing instance and ignore the delegate they pass.
     */
    static MarketingLogger get(LocalyticsDelegate delegate) {
        if (INSTANCE == null) {
            INSTANCE = new MarketingLogger(delegate);
        }
        return INSTANCE;
    }

    @VisibleForTesting
    MarketingLogger(final LocalyticsDelegate delegate) {
        super(delegate, true);
    }

    /**
     * Maps a campaign's runtime class to a record's type category. The checks run in order and the
     * first match wins; an InboxCampaign is split into pti or inbox by isPushToInboxCampaign. A
     * null campaign fails every instanceof test and yields raw, as does any other Campaign class,
     * so the result is never null.
     */
    private String getType(@Nullable final Campaign campaign) {
        if (campaign instanceof InAppCampaign) {
            return "in-app";
        }
        if (campaign instanceof InboxCampaign) {
            return ((InboxCampaign)campaign).isPushToInboxCampaign() ? "pti" : "inbox";
        }
        if (campaign instanceof PlacesCampaign) {
            return "places";
        }
        if (campaign instanceof PushCampaign) {
            return "push";
        }
        return "raw";
    }
    /**
     * Records that an in-app evaluation was triggered. The text comes from getInAppTriggerText:
     * with triggerType event and event name App Open it reads In App campaign triggered for event
     * 'App Open', while live_preview gives In App campaign triggered in live previewer. The
     * metadata keeps the raw event, attributes and trigger type.
     */
    final void logInAppTrigger(@NonNull final String event, @Nullable final Map<String, String> attributes,
                         @NonNull final String triggerType) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "in-app");
            jsonObject.put("text", getInAppTriggerText(event, triggerType));
            final JSONObject metaData = new JSONObject();
            metaData.put("event", event);
            // The attributes map is copied into a nested JSONObject. When it is null, org.json's
            // put with a null value removes the key, so the metadata has no attributes entry at
            // all.
            metaData.put("attributes", attributes == null ? null : new JSONObject(attributes));
            metaData.put("trigger_type", triggerType);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Reports how many in-app campaigns matched a trigger event. With three ids and event Purchase
     * the text reads 3 In App campaigns found for trigger event 'Purchase'. A null event prints as
     * null in the text but leaves no event key in the metadata, because put drops null values.
     */
    void logInAppFoundForTrigger(@Nullable final String event, @NonNull final List<Long> campaignIds) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "in-app");
            jsonObject.put("text", String.format("%s In App campaigns found for trigger event '%s'", campaignIds.size(), event));
            final JSONObject metaData = new JSONObject();
            metaData.put("event", event);
            metaData.put("campaign_ids", campaignIds);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Same record shape as logInAppFoundForTrigger. Here the count in the text is the number of
     * frequency-capped campaigns removed, and their ids go under campaign_ids.
     */
    void logInAppCampaignsDisqualifiedByFreqCapping(@NonNull final String event, @NonNull final List<Long> frequencyCapped) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "in-app");
            jsonObject.put("text", String.format("%s In App Campaigns disqualified due to Frequency Capping", frequencyCapped.size()));
            final JSONObject metaData = new JSONObject();
            metaData.put("event", event);
            metaData.put("campaign_ids", frequencyCapped);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Explains why one campaign failed a targeting condition. The nested mismatch object carries
     * the condition kind, operator, condition name, expected values and the actual value observed.
     */
    void logInAppConditionMismatch(final int campaignId, @NonNull final MarketingCondition.ConditionType type, @NonNull final String conditionOperation,
        @NonNull final String conditionName, @Nullable final List<String> conditionValues, @Nullable final Object actualValue) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "in-app");
            jsonObject.put("text", "In App Campaign disqualified due to condition mismatch");
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", campaignId);
            final JSONObject mismatch = new JSONObject();
            // Only ATTRIBUTE maps to attribute. Every other ConditionType value is labelled
            // dimension, so a newly added condition type would be reported as dimension unless
            // this line changes.
            mismatch.put("type", type == MarketingCondition.ConditionType.ATTRIBUTE ? "attribute" : "dimension");
            mismatch.put("op", conditionOperation);
            mismatch.put("attribute", conditionName);
            mismatch.put("expected", conditionValues);
            // The actual value is turned into text with toString, so any type serializes as a
            // string. A null actual value removes the actual key rather than writing a JSON null;
            // likewise, a null conditionValues list leaves out expected.
            mismatch.put("actual", actualValue == null ? null : actualValue.toString());
            metaData.put("mismatch", mismatch);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Records the campaign finally selected for an event, with the event and its attributes.
     * Attributes are handled as in logInAppTrigger, so a null map leaves no attributes key.
     */
    void logInAppChosenForDisplay(@NonNull final InAppCampaign inAppCampaign, @NonNull final String event, @Nullable final Map<String, String> attributes) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "in-app");
            jsonObject.put("text", "In App campaign chosen for display");
            final JSONObject metaData = new JSONObject();
            metaData.put("event", event);
            metaData.put("attributes", attributes == null ? null : new JSONObject(attributes));
            metaData.put("campaign_id", inAppCampaign.getCampaignId());
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Records that a listener stopped the campaign from being shown; only its id is attached.
     */
    void logInAppSuppressedByListener(@NonNull final InAppCampaign inAppCampaign) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "in-app");
            jsonObject.put("text", "In App Campaign suppressed by Listener");
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", inAppCampaign.getCampaignId());
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Takes the campaign id as a String, so campaign_id here holds whatever text the caller
     * passes.
     */
    void logInAppControlGroup(@NonNull final String campaignId) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "in-app");
            jsonObject.put("text", "In App Campaign control group found");
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", campaignId);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Logs the campaign about to be shown. Its display location goes under metadata.type, and the
     * configuration snapshot from createJsonObjectForLogging is nested as its own object.
     */
    void logInAppDisplayed(@NonNull final InAppCampaign inAppCampaign, @NonNull final InAppConfiguration inAppConfiguration) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "in-app");
            jsonObject.put("text", "In App Campaign Ready For Display");
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", inAppCampaign.getCampaignId());
            metaData.put("type", inAppCampaign.getDisplayLocation());
            metaData.put("configuration", inAppConfiguration.createJsonObjectForLogging());
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Logs an impression recorded from a web view campaign. Type and name are resolved from the
     * campaign's runtime class, so an in-app campaign yields type in-app and the text In App
     * campaign impression recorded. params must be non-null, since get is called on it.
     */
    void logWebViewImpression(final WebViewCampaign webViewCampaign, final Map<String, String> params, final String source) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType(webViewCampaign));
            jsonObject.put("text", String.format("%s campaign impression recorded", getCampaignName(webViewCampaign)));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", webViewCampaign.getCampaignId());
            // In-app campaigns read the action from the ampAction parameter and other web view
            // campaigns from Action. If the chosen key is missing, get returns null and the action
            // key is left out of the metadata.
            metaData.put("action", webViewCampaign instanceof InAppCampaign ? params.get("ampAction") : params.get("Action"));
            metaData.put("source", source);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        }catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Notes that session-start in-app campaigns were held back; the record has no metadata object.
     */
    void logSessionStartCampaignsDelayed() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type","in-app");
            jsonObject.put("text", "Session Start In App campaigns suppressed");
            liveLog(jsonObject.toString());
        }catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Counterpart to logSessionStartCampaignsDelayed. metadata.source is manual when the caller
     * passes true and organic otherwise.
     */
    void logSessionStartCampaignsFired (final boolean manual) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "in-app");
            jsonObject.put("text", "Session Start In App campaigns fired");
            final JSONObject metaData = new JSONObject();
            metaData.put("source", manual ? "manual" : "organic");
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Logs a link followed inside a campaign's web view. The campaign may be null: then the type
     * is raw, the text starts with Unknown and campaign_id is left out, while the deeplink is
     * still recorded.
     */
    void logInternalNavigation(@Nullable final WebViewCampaign inAppCampaign, final String deepLinkUrlString) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType(inAppCampaign));
            jsonObject.put("text", String.format("%s campaign navigated to '%s' within the campaign", getCampaignName(inAppCampaign), deepLinkUrlString));
            final JSONObject metaData = new JSONObject();
            if (inAppCampaign != null) {
                metaData.put("campaign_id", inAppCampaign.getCampaignId());
            }
            metaData.put("deeplink", deepLinkUrlString);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }


    /**
     * Logs a deep link that was not opened; the caller's reason is appended to the text and also
     * stored in the metadata. For a push campaign with rule name Sale, link home and reason no
     * activity, the text reads Push campaign 'Sale's deeplink to 'home' suppressed; no activity.
     */
    void logDeeplinkSuppressed(@Nullable final Campaign campaign, @NonNull final String deepLinkUrlString, final String reason) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType(campaign));
            jsonObject.put("text", String.format("%s campaign %ss deeplink to '%s' suppressed; %s", getCampaignName(campaign), getRuleName(campaign), deepLinkUrlString, reason));
            final JSONObject metaData = new JSONObject();
            if (campaign != null) {
                metaData.put("campaign_id", campaign.getCampaignId());
            }
            metaData.put("deeplink", deepLinkUrlString);
            metaData.put("reason", reason);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Logs a deep link that was opened. The campaign and the link may both be null; a null
     * campaign is handled as in logDeeplinkSuppressed.
     */
    void logDeeplinkFired(@Nullable final Campaign campaign, @Nullable final String deepLinkUrlString) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType(campaign));
            // An empty or null link means the main activity was opened instead, so only the text
            // says main activity. metadata.deeplink keeps the raw value: it is dropped when null
            // and kept as an empty string when empty.
            final String sendingString = TextUtils.isEmpty(deepLinkUrlString) ? "main activity" : deepLinkUrlString;
            jsonObject.put("text", String.format("%s campaign %ss deeplink to '%s' fired", getCampaignName(campaign), getRuleName(campaign), sendingString));
            final JSONObject metaData = new JSONObject();
            if (campaign != null) {
                metaData.put("campaign_id", campaign.getCampaignId());
            }
            metaData.put("deeplink", deepLinkUrlString);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Fixed push record with no metadata.
     */
    void logUninstallPushReceived() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "push");
            jsonObject.put("text", "Uninstall Push Received");
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Logs receipt of a notification campaign, storing intentAction as the source. pushCampaign
     * must be non-null, because getCampaignId is called on it directly without the null guard the
     * deep link methods use.
     */
    void logNotificationReceived(final NotificationCampaign pushCampaign, final String intentAction) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType(pushCampaign));
            jsonObject.put("text", String.format("%s Message Received", getCampaignName(pushCampaign)));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", pushCampaign.getCampaignId());
            metaData.put("source", intentAction);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The text joins the type name, the quoted rule name (or with id N when the rule name is
     * empty) and the reason, for example Push campaign 'Sale' suppressed; disabled. The reason is
     * also stored on its own.
     */
    void logNotificationSuppressed(final NotificationCampaign pushCampaign, final String reason) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType(pushCampaign));
            jsonObject.put("text", String.format("%s campaign %s suppressed; %s", getCampaignName(pushCampaign), getRuleName(pushCampaign), reason));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", pushCampaign.getCampaignId());
            metaData.put("reason", reason);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Logs a campaign whose recipient is in the control group, so nothing is shown; only the
     * campaign id is attached.
     */
    void logPushControlGroupReceived(final NotificationCampaign pushCampaign) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType(pushCampaign));
            jsonObject.put("text", String.format("%s campaign %s is a control group; Nothing to display", getCampaignName(pushCampaign), getRuleName(pushCampaign)));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", pushCampaign.getCampaignId());
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());

        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Marks the start of an attachment download. The name comes from getCampaignName, so a push
     * campaign gives Rich Push Attachment download started; the attachment URL is recorded next to
     * the id.
     */
    void logRichPushAttachmentDownloading(final NotificationCampaign pushCampaign) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType(pushCampaign));
            jsonObject.put("text", String.format("Rich %s Attachment download started", getCampaignName(pushCampaign)));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", pushCampaign.getCampaignId());
            metaData.put("attachment", pushCampaign.getAttachmentUrl());
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logRichPushAttachmentDownloaded(final NotificationCampaign pushCampaign) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType(pushCampaign));
            jsonObject.put("text", String.format("Rich %s Attachment download succeeded", getCampaignName(pushCampaign)));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", pushCampaign.getCampaignId());
            metaData.put("attachment", pushCampaign.getAttachmentUrl());
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Failure counterpart of the attachment records. The exception's message goes under error, and
     * a null message leaves that key out.
     */
    void logRichPushAttachmentFailed(final NotificationCampaign pushCampaign, final Exception e) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType(pushCampaign));
            jsonObject.put("text", String.format("Rich %s Attachment download failed", getCampaignName(pushCampaign)));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", pushCampaign.getCampaignId());
            metaData.put("attachment", pushCampaign.getAttachmentUrl());
            metaData.put("error", e.getMessage());
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }

    /**
     * Snapshot of what was shown, all taken from the campaign: action button titles, attachment,
     * title, message and notification channel id.
     */
    void logPushMessageDisplayed(final NotificationCampaign pushCampaign) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType(pushCampaign));
            jsonObject.put("text", String.format("%s campaign %s displayed", getCampaignName(pushCampaign), getRuleName(pushCampaign)));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", pushCampaign.getCampaignId());
            // convertActionsToStrings keeps the actions in order and yields an empty list when
            // there are none. Wrapping it in JSONArray makes it serialize as a JSON array of
            // strings.
            metaData.put("actions", new JSONArray(convertActionsToStrings(pushCampaign)));
            metaData.put("attachment", pushCampaign.getAttachmentUrl());
            metaData.put("title", pushCampaign.getTitle());
            metaData.put("message", pushCampaign.getMessage());
            metaData.put("notificaton_channel", pushCampaign.getChannelId());
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }

    /**
     * Logs a notification being opened. buttonAction names the button used and is left out when
     * null.
     */
    void logPushMessageOpened(final NotificationCampaign pushCampaign, final String buttonAction) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType(pushCampaign));
            jsonObject.put("text", String.format("%s campaign %s opened", getCampaignName(pushCampaign), getRuleName(pushCampaign)));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", pushCampaign.getCampaignId());
            metaData.put("action", buttonAction);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }

    /**
     * Fixed push-to-inbox record with no metadata.
     */
    void logPTIMessageReceived() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "pti");
            jsonObject.put("text", "Push To Inbox Message Received");
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }
    /**
     * The deleted-ids array decides the wording. Null gives Push To Inbox campaigns deleted with
     * no campaign_id key. Any non-null array, even an empty one, appends due to the user logging
     * out and is stored under campaign_id.
     */
    void logPTIDelete(@Nullable final JSONArray deletedCampaigns) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "pti");
            jsonObject.put("text", String.format("Push To Inbox campaigns deleted%s",
                deletedCampaigns == null ? "" : " due to the user logging out"));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", deletedCampaigns);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }

    /**
     * Logs a push-to-inbox message that was not stored. The reason is joined straight into the
     * text, so a null reason prints as null there, while the metadata leaves out any of reason,
     * expiration and deeplink whose value is null.
     */
    void logPTIDropped(final long campaignId, @Nullable final String expirationTimeString,
                       @Nullable final String deepLink, @Nullable final String reason) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "pti");
            jsonObject.put("text", "Push To Inbox message dropped; " + reason);
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", campaignId);
            metaData.put("expiration", expirationTimeString);
            metaData.put("deeplink", deepLink);
            metaData.put("reason", reason);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }

    /**
     * Logs a push-to-inbox message written to the database, with its expiration, start time and
     * deep link strings; a null string drops its key.
     */
    void logPTISaved(final long campaignId, @Nullable final String expirationTimeString,
                     @Nullable final String startingTimeString, @Nullable final String deepLink) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "pti");
            jsonObject.put("text", "Push To Inbox message saved in DB");
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", campaignId);
            metaData.put("expiration", expirationTimeString);
            metaData.put("startTime", startingTimeString);
            metaData.put("deeplink", deepLink);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }

    /**
     * Records the app querying inbox campaigns. sync and filterOn are passed through unchanged as
     * strings under synchronous and filter.
     */
    void logInboxCampaignsQueried(final String sync, final String filterOn) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "inbox");
            jsonObject.put("text", "Inbox campaigns retrieved by App");
            final JSONObject metaData = new JSONObject();
            metaData.put("synchronous", sync);
            metaData.put("filter", filterOn);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }

    /**
     * A false isRead puts un into the text, so a campaign with rule name Sale reads Inbox campaign
     * 'Sale' marked as unread. The rule name is quoted directly here rather than through
     * getRuleName, so an empty name shows as ''.
     */
    void logInboxCampaignRead(final InboxCampaign inboxCampaign, final boolean isRead) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "inbox");
            jsonObject.put("text", String.format("Inbox campaign '%s' marked as %sread",
                inboxCampaign.getRuleName(), isRead ? "" : "un"));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", inboxCampaign.getCampaignId());
            metaData.put("pti", inboxCampaign.isPushToInboxCampaign());
            metaData.put("read", isRead);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }

    /**
     * Inbox deletion record. It uses the same rule-name text and campaign_id plus pti metadata as
     * the read record, without the read flag.
     */
    void logInboxCampaignDeleted(final InboxCampaign inboxCampaign) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "inbox");
            jsonObject.put("text", String.format("Inbox campaign '%s' deleted",
                inboxCampaign.getRuleName()));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", inboxCampaign.getCampaignId());
            metaData.put("pti", inboxCampaign.isPushToInboxCampaign());
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }

    /**
     * Logs the inbox detail view being opened for a campaign, with its id and whether it came
     * through push-to-inbox.
     */
    void logInboxDisplayed(final InboxCampaign inboxCampaign) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "inbox");
            jsonObject.put("text", String.format("Inbox detail view displayed for campaign '%s'",
                inboxCampaign.getRuleName()));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", inboxCampaign.getCampaignId());
            metaData.put("pti", inboxCampaign.isPushToInboxCampaign());
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }

    /**
     * Reports campaigns matched for a region event. The region's unique id appears in both the
     * text and the metadata, and event.name supplies the event label. With two ids and region id
     * store-1, the text reads 2 Places campaigns found for trigger region 'store-1'.
     */
    void logPlacesCampaignsFound(final List<Long> campaignIds, final Region region, final  Region.Event event) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "places");
            jsonObject.put("text", String.format("%s Places campaigns found for trigger region '%s'",
                campaignIds.size(), region.getUniqueId()));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaignIds", campaignIds);
            metaData.put("region", region.getUniqueId());
            metaData.put("event", event.name);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }

    /**
     * Places counterpart of the in-app frequency-capping record. The count in the text is
     * frequencyCapped.size(), and the Region.Event object itself is stored under event.
     */
    void logPlacesCampaignsDisqualifiedByFreqCapping(final Region region, final Region.Event event, @NonNull final List<Long> frequencyCapped) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "places");
            jsonObject.put("text", String.format("%s Places Campaigns disqualified due to Frequency Capping", frequencyCapped.size()));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaignIds", frequencyCapped);
            metaData.put("region", region.getUniqueId());
            metaData.put("event", event);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Records the single places campaign selected, quoting its rule name directly in the text.
     */
    void logPlacesCampaignChosenForDisplay(final PlacesCampaign placesCampaign) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "places");
            jsonObject.put("text", String.format("Places Campaigns '%s' chosen for display",
                placesCampaign.getRuleName()));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaign_id", placesCampaign.getCampaignId());
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
        } catch (final JSONException err) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", err);
        }
    }

    /**
     * Logs a batch of campaigns received from the backend, then reports them to the delegate as
     * on-device state. type picks both the text label and the state key: in-app gives In App and
     * inapp_campaigns_on_device, inbox gives Inbox and inbox_campaigns_on_device, and any other
     * value, null included, falls through to Places and places_campaigns_on_device. With type
     * in-app and ids [4, 9], the text begins 2 In App campaigns received.
     */
    void logCampaignsDownloaded(final String type, final List<Integer> campaignIds) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            final String typeText = "in-app".equals(type) ? "In App" :
                "inbox".equals(type) ? "Inbox" : "Places";
            jsonObject.put("text", String.format("%s %s campaigns received from Localytics backend",
                campaignIds.size(), typeText));
            final JSONObject metaData = new JSONObject();
            metaData.put("campaignIds", new JSONArray(campaignIds));
            metaData.put("type", type);
            jsonObject.put("metadata", metaData);
            liveLog(jsonObject.toString());
            // Update state for inapp, inbox and places campaigns
            final Map<String, Object> stateChange = new HashMap<>();
            final String stateName;
            if ("in-app".equals(type)) {
                stateName = "inapp_campaigns_on_device";
            } else if ("inbox".equals(type)) {
                stateName = "inbox_campaigns_on_device";
            } else {
                stateName = "places_campaigns_on_device";
            }
            stateChange.put(stateName, campaignIds);
            // Runs only after the live record was built and sent, because a JSONException jumps to
            // the catch block and skips it. The map holds exactly one entry, so each call reports
            // one campaign category.
            delegate.logStateChange(stateChange);
        } catch (final JSONException e) {
            log(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Builds the text for logInAppTrigger. event and trigger share the event wording, with the
     * event name quoted. Only live_preview selects live previewer; every other value, whether
     * test_mode, an unknown label or null, ends up as test mode.
     */
    private String getInAppTriggerText(final String eventName, @NonNull final String triggerType) {

        if (EVENT_TRIGGER_TYPE.equals(triggerType) || TRIGGER_TRIGGER_TYPE.equals(triggerType)) {
            return String.format("In App campaign triggered for event '%s'", eventName);
        }

        final String previewerName = (LIVE_PREVIEW_TRIGGER_TYPE.equals(triggerType)) ? "live previewer" : "test mode";
        return String.format("In App campaign triggered in %s", previewerName);
    }

    /**
     * Readable counterpart of getType, with the same class checks in the same order. Null and
     * unrecognised classes both give Unknown, where getType gives raw.
     */
    private String getCampaignName(@Nullable final Campaign campaign) {
        if (campaign == null) {
            return "Unknown";
        } else if (campaign instanceof InAppCampaign) {
            return "In App";
        } else if (campaign instanceof InboxCampaign) {
            return ((InboxCampaign)campaign).isPushToInboxCampaign() ? "Push To Inbox" : "Inbox";
        } else if (campaign instanceof PlacesCampaign) {
            return "Places";
        } else if (campaign instanceof PushCampaign) {
            return "Push";
        } else {
            return "Unknown";
        }
    }

    @NonNull
    private List<String> convertActionsToStrings(final NotificationCampaign pushCampaign) {
        final List<NotificationAction> actions = pushCampaign.getActions();
        final List<String> actionNames = new ArrayList<>();
        for (final NotificationAction action : actions) {
            actionNames.add(action.getTitle());
        }
        return actionNames;
    }
    @NonNull
    private String getRuleName(@Nullable final Campaign campaign) {
        if (campaign == null) {
            return "unknown";
        }
        final String ruleName = campaign.getRuleName();
        // Formatted before the emptiness check. For a null rule name it briefly holds 'null', then
        // the id form replaces it.
        String returnVal = String.format("'%s'", ruleName);

        if (TextUtils.isEmpty(ruleName)) {
            returnVal = "with id " + campaign.getCampaignId();
        }
        return returnVal;
    }
}

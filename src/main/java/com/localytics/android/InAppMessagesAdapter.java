/*
 * Backs a list that shows in-app campaigns as bold grey header rows, each followed by white rows
 * for its non-control creatives. The constructor parses the JSON string once into a flat item
 * list. getItemViewType and getViewTypeCount tell the list which of two row layouts each item
 * needs, so a recycled view passed to getView already has the right layout. getView then only
 * rebinds the text in the TextViews it finds by fixed IDs.
 */
package com.localytics.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * InApp Message Adapter populate List View with in-App and creative data
 */
final class InAppMessagesAdapter extends BaseAdapter {
    @NonNull
    private final Context context;
    /**
     * Holds campaigns (headers) followed by their creatives.
     */
    @NonNull
    private List<Object> items = new ArrayList<>();

    @SuppressWarnings("checkstyle:VisibilityModifier")
    InAppMessagesAdapter(@NonNull final Context context, @NonNull String mapValueString) {
        this.context = context;
        // If parsing throws, no response is built and the loop never runs, so the list stays
        // empty.
        try {
            final InAppResponse response = new InAppResponse(mapValueString, LocalyticsManager.getInstance());
            for (final InAppCampaignJson inAppCampaignJson : response.getCampaigns()) {
                items.add(inAppCampaignJson);
                final List<InAppCreativeJson> creativeJsonList = inAppCampaignJson.getCreatives();
                for (final InAppCreativeJson inAppCreativeJson : creativeJsonList) {
                    // skip control group creatives
                    if (inAppCreativeJson.getControlGroup() == 0) {
                        items.add(inAppCreativeJson);
                    }
                }
            }
        } catch (final JSONException e) {
            Localytics.Log.e("Exception while parsing in-apps for test mode.", e);
        }
    }

    @SuppressWarnings("checkstyle:DesignForExtension")
    public int getCount() {
        return items.size();
    }

    @SuppressWarnings("checkstyle:DesignForExtension")
    public Object getItem(int position) {
        return items.get(position);
    }

    @SuppressWarnings("checkstyle:DesignForExtension")
    public long getItemId(int position) {
        final Object item = getItem(position);
        // Campaign rows use the campaign ID and creative rows use the numeric A/B value, so a
        // creative with ab "7" gets ID 7.
        return isHeader(item) ? ((InAppCampaignJson) item).getCampaignId() : ((InAppCreativeJson) item).getCreativeId();
    }

    public int getViewTypeCount() {
        // The two types match the two layouts built in getView: headers are type 0 and creatives
        // are type 1.
        return 2;
    }

    @SuppressWarnings("checkstyle:DesignForExtension")
    public int getItemViewType(int position) {
        final Object item = items.get(position);
        return (isHeader(item)) ? 0 : 1;
    }

    @SuppressWarnings("checkstyle:DesignForExtension")
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        final Object item = getItem(position);
        if (view == null) {
            // Views are built only when nothing is recycled; because recycling is per view type, a
            // reused view already has the structure this item needs.
            final LinearLayout rootView = new LinearLayout(context);
            rootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rootView.setOrientation(LinearLayout.HORIZONTAL);

            final LinearLayout internalLinearLayout = new LinearLayout(context);
            internalLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            internalLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
            internalLinearLayout.setOrientation(LinearLayout.VERTICAL);
            // Converts 8 dp to pixels with rounding: at density 2.0, 8 * 2.0 + 0.5 = 16.5
            // truncates to 16 px, giving 32 px of horizontal and 16 px of vertical padding.
            final int padding = (int) (8 * context.getResources().getDisplayMetrics().density + 0.5f);
            internalLinearLayout.setPadding(padding * 2, padding, padding * 2, padding);
            rootView.addView(internalLinearLayout);

            final TextView titleTextView = new TextView(context);
            // The fixed IDs 1 and 2 let getView find the title and subtitle again in recycled
            // rows.
            titleTextView.setId(1);
            final TextView subTitleTextView = new TextView(context);
            subTitleTextView.setId(2);
            // Header rows contain only the title view, so ID 2 is looked up only for creatives.
            if (isHeader(item)) {
                internalLinearLayout.setBackgroundColor(Color.LTGRAY);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                titleTextView.setTextColor(Color.BLACK);
                titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
                internalLinearLayout.addView(titleTextView);
            } else {
                // creative
                internalLinearLayout.setBackgroundColor(Color.WHITE);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                titleTextView.setTextColor(Color.BLACK);
                internalLinearLayout.addView(titleTextView);
                subTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                subTitleTextView.setTextColor(Color.BLACK);
                internalLinearLayout.addView(subTitleTextView);
                // Gives creative rows a 50 dp floor, which holds their height when the subtitle is
                // hidden.
                internalLinearLayout.setMinimumHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
            }

            view = rootView;
        }

        final TextView titleTextView = (TextView)view.findViewById(1);
        // it must be a campaign
        if (isHeader(item)) {
            final InAppCampaignJson inAppCampaignJson = (InAppCampaignJson) item;
            // getItemId supplies the campaign ID as a long for the %d placeholder.
            titleTextView.setText(String.format("%s (Campaign ID: %d)", inAppCampaignJson.getRuleName(), getItemId(position)));
        } else {
            final InAppCreativeJson inAppCreativeJson = (InAppCreativeJson) item;
            titleTextView.setText(String.format("Creative %s", inAppCreativeJson.getCreativeLetter()));
            final TextView subTitelTextView = (TextView) view.findViewById(2);
            final String title = inAppCreativeJson.getTitle();
            subTitelTextView.setText(title);
            // Visibility is set in both directions because a recycled row may have been hidden for
            // an earlier creative.
            if (TextUtils.isEmpty(title)) {
                subTitelTextView.setVisibility(View.GONE);
            } else {
                subTitelTextView.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    private boolean isHeader(Object o) {
        return o instanceof InAppCampaignJson;
    }
}

/*
 * Holds one action button of a campaign notification: its title, optional drawable name, optional
 * deeplink and owning campaign id. Instances come from campaign JSON, from a database Cursor, or
 * from a Parcel. They go back out as ContentValues and as a Parcel, using the same four column
 * names and the same field order. getNotificationAction turns one into a NotificationCompat.Action
 * whose PendingIntent carries the deeplink and title in a copy of the notification's data.
 */
package com.localytics.android;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.json.JSONObject;

class NotificationAction implements Parcelable {
    @Nullable
    static NotificationAction fromJson(@NonNull final JSONObject json, final long campaignId) {
        // Passing null as the fallback makes a missing key come back as null instead of an empty
        // string.
        final String title = json.optString("title", null);
        // Both a missing and an empty title are rejected, so every instance has a non-empty title;
        // for example, {"title":"Open"} yields an action with null icon and null deeplink.
        if (TextUtils.isEmpty(title)) {
            Localytics.Log.v("No title given for the notification action");
            return null;
        }
        final String icon = json.optString("icon", null);
        final String deeplink = json.optString("deeplink", null);

        return new NotificationAction(title, icon, deeplink, campaignId);
    }

    @NonNull
    static NotificationAction fromCursor(@NonNull final Cursor cursor) {
        // getColumnIndexOrThrow throws if the cursor lacks any of the four columns, so the query
        // must select campaign_id, title, deeplink and icon.
        final long campaignId = cursor.getLong(cursor.getColumnIndexOrThrow("campaign_id"));
        final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        final String deeplink = cursor.getString(cursor.getColumnIndexOrThrow("deeplink"));
        final String icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));

        return new NotificationAction(title, icon, deeplink, campaignId);
    }

    @NonNull
    private final String title;

    @Nullable
    private final String icon;

    @Nullable
    private final String deeplink;

    private long campaignId;

    private NotificationAction(@NonNull final String title,
                               @Nullable final String icon,
                               @Nullable final String deeplink,
                               final long campaignId) {
        this.title = title;
        this.icon = icon;
        this.deeplink = deeplink;
        this.campaignId = campaignId;
    }

    @NonNull
    ContentValues getContentValues() {
        final ContentValues values = new ContentValues();
        // These keys must stay identical to the column names read in fromCursor.
        values.put("campaign_id", campaignId);
        values.put("title", title);
        values.put("deeplink", deeplink);
        values.put("icon", icon);
        return values;
    }

    @NonNull
    NotificationCompat.Action getNotificationAction(@NonNull final Context context,
                                                    @NonNull final Bundle data,
                                                    final int actionOffset) {
        // The extras are copied so that putting per-action keys does not change the caller's
        // Bundle, which is shared by every action of the notification.
        final Bundle copy = new Bundle(data);
        copy.putString("ll_deep_link_url", deeplink);
        copy.putString("ll_action_identifier", title);
        // The request code is the campaign id narrowed to int plus actionOffset; for campaign 42
        // with offsets 1 and 2 the actions get 43 and 44, so their PendingIntents are kept apart.
        final PendingIntent pendingIntent = BaseNotificationManager.getPendingIntent(context, copy, (int) campaignId + actionOffset);

        if (icon != null) {
            // getIdentifier returns 0 when no drawable has that name, giving the same result as
            // the no-icon branch.
            final int iconDrawable = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            return new NotificationCompat.Action(iconDrawable, title, pendingIntent);
        } else {
            // if there's no icon, just hard code 0
            return new NotificationCompat.Action(0, title, pendingIntent);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationAction that = (NotificationAction) o;

        // Compares every field, with null icons or deeplinks equal only to null, matching the
        // fields hashCode mixes.
        if (campaignId != that.campaignId) return false;
        if (!title.equals(that.title)) return false;
        if (icon != null ? !icon.equals(that.icon) : that.icon != null) return false;
        return deeplink != null ? deeplink.equals(that.deeplink) : that.deeplink == null;

    }

    @Override
    public int hashCode() {
        int result = title.hashCode();
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (deeplink != null ? deeplink.hashCode() : 0);
        // Folds the 64-bit campaign id into an int by XORing its high and low 32 bits.
        result = 31 * result + (int) (campaignId ^ (campaignId >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order title, icon, deeplink, campaignId, and the Parcel
        // constructor must read them back in exactly that order.
        dest.writeString(this.title);
        dest.writeString(this.icon);
        dest.writeString(this.deeplink);
        dest.writeLong(this.campaignId);
    }

    protected NotificationAction(@NonNull Parcel in) {
        this.title = in.readString();
        this.icon = in.readString();
        this.deeplink = in.readString();
        this.campaignId = in.readLong();
    }

    /**
     * Required by Parcelable so the platform can rebuild instances, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<NotificationAction> CREATOR = new Parcelable.Creator<NotificationAction>() {
        @Override
        public NotificationAction createFromParcel(Parcel source) {
            return new NotificationAction(source);
        }

        @Override
        public NotificationAction[] newArray(int size) {
            return new NotificationAction[size];
        }
    };
}

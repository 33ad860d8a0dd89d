/*
 * Replacement for the Localytics SDK's LocalyticsSession, which no registry serves, written from
 * what LocalyticsModule calls. Each call records a data point (its kind, the app key, the session,
 * the time, and its name and attributes where it has them), queued until upload() sends them, one
 * JSON object a line, by HTTP POST to the URL in the system property "localytics.upload.url".
 * A push that opens the app carries its campaign in the intent extra "localytics.campaign".
 */
package com.localytics.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LocalyticsSession
{
    public static final String UPLOAD_URL_PROPERTY = "localytics.upload.url";
    public static final String CAMPAIGN_EXTRA = "localytics.campaign";

    private static final String TAG = "LocalyticsSession";

    private final Context context;
    private final String appKey;
    private final List<JSONObject> queue = new ArrayList<>();
    private String sessionId;
    private long sessionStart;

    public LocalyticsSession(Context context, String appKey)
    {
        this.context = context;
        this.appKey = appKey;
    }

    /**
     * Does nothing while a session is open, and it always starts a new id after close(). The
     * Localytics SDK instead resumes the previous session when it is reopened within its session
     * timeout.
     */
    public void open()
    {
        if (sessionId != null)
        {
            return;
        }
        sessionId = UUID.randomUUID().toString();
        sessionStart = System.currentTimeMillis();
        record("session_start");
    }

    public void close()
    {
        if (sessionId == null)
        {
            return;
        }
        put(record("session_end"), "duration", System.currentTimeMillis() - sessionStart);
        sessionId = null;
    }

    public void tagEvent(String event)
    {
        tagEvent(event, null);
    }

    // Titanium hands JavaScript objects over with number and boolean values too, so each value is
    // taken as an object and sent as its text.
    public void tagEvent(String event, Map<String, String> attributes)
    {
        JSONObject dataPoint = put(record("event"), "name", event);
        if (attributes != null)
        {
            JSONObject values = new JSONObject();
            for (Map.Entry<?, ?> attribute : attributes.entrySet())
            {
                put(values, String.valueOf(attribute.getKey()), String.valueOf(attribute.getValue()));
            }
            put(dataPoint, "attributes", values);
        }
    }

    public void tagScreen(String screen)
    {
        put(record("screen"), "name", screen);
    }

    public void handlePushReceived(Intent intent)
    {
        String campaign = intent.getStringExtra(CAMPAIGN_EXTRA);
        if (campaign != null)
        {
            put(record("push_opened"), "campaign", campaign);
        }
    }

    // The push service can't be had here: the request is started and nothing answers it.
    public void registerPush(String senderId)
    {
        Intent request = new Intent("com.google.android.c2dm.intent.REGISTER");
        request.setPackage("com.google.android.gsf");
        request.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        request.putExtra("sender", senderId);
        context.startService(request);
    }

    /**
     * Posts on the caller's thread and keeps the queue only in memory. The Localytics SDK stores
     * data points in a local database and uploads them on a background thread.
     */
    public void upload()
    {
        if (queue.isEmpty())
        {
            return;
        }
        String url = System.getProperty(UPLOAD_URL_PROPERTY);
        if (url == null)
        {
            Log.w(TAG, "No upload URL set in " + UPLOAD_URL_PROPERTY + "; keeping " + queue.size() + " data points");
            return;
        }
        StringBuilder body = new StringBuilder();
        for (JSONObject dataPoint : queue)
        {
            body.append(dataPoint).append('\n');
        }
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-ndjson");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            if (status / 100 != 2)
            {
                Log.w(TAG, "Upload answered " + status + "; keeping " + queue.size() + " data points");
                return;
            }
            queue.clear();
        }
        catch (IOException e)
        {
            Log.w(TAG, "Upload failed: " + e + "; keeping " + queue.size() + " data points");
        }
    }

    private JSONObject record(String kind)
    {
        JSONObject dataPoint = new JSONObject();
        put(dataPoint, "type", kind);
        put(dataPoint, "app_key", appKey);
        put(dataPoint, "session", sessionId);
        put(dataPoint, "time", System.currentTimeMillis());
        queue.add(dataPoint);
        return dataPoint;
    }

    private static JSONObject put(JSONObject object, String name, Object value)
    {
        try
        {
            return object.put(name, value);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}

/*
 * Downloads the preview metadata for one campaign creative and hands the parsed JSON to a
 * consumer. The constructor fills a URL template with the HTTP preface, campaign ID, creative ID
 * and app-key hash. doInBackground performs a GET on a worker thread and reads the body through
 * getHttpResponse, decompressing gzip responses first. onPostExecute then delivers the result on
 * the main thread, or null after any failure.
 */
package com.localytics.android;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * AsyncTask to download meta data for the creative id that should preview.
 */
class InAppLivePreviewTask extends AsyncTask<Void, Void, JSONObject>
{
    private static final String LIVE_PREVIEW_TEMPLATE = "%sdashboard.sdk-vendor.example/interact/creative_preview?campaign_id=%s&creative_id=%s&app_sha=%s";

    @NonNull
    private final LocalyticsConsumer<JSONObject> responseConsumer;
    @NonNull
    private final String url;

    /**
     * @param appKeySha1 The sha 1 hash of the app key.
     * @param campaignId The ID of the in-app campaign to display
     * @param creativeId The ID of the in-app creative to display
     * @param responseConsumer Receives the downloaded meta data, or null on failure
     */
    InAppLivePreviewTask(@NonNull String appKeySha1, @NonNull String campaignId, @NonNull String creativeId, @NonNull LocalyticsConsumer<JSONObject> responseConsumer)
    {
        this.responseConsumer = responseConsumer;
        // The arguments fill the template's placeholders in order: preface, campaign ID, creative
        // ID, then hash.
        this.url = String.format(LIVE_PREVIEW_TEMPLATE, Constants.getHTTPPreface(), campaignId, creativeId, appKeySha1);
    }

    @Override
    protected JSONObject doInBackground(final Void... params)
    {
        HttpURLConnection urlConnection = null;
        try
        {
            // The connection is created with the manager's proxy setting.
            final Proxy proxy = LocalyticsManager.getInstance().getProxy();
            urlConnection = (HttpURLConnection)UploadThread.createURLConnection(new URL(url), proxy);
            // Both timeouts are 60000 ms, so a stalled connect or read waits up to a minute before
            // failing.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");

            // Request that the response be compressed.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");

            final InputStream in = urlConnection.getInputStream();

            String results;
            // If we are compressed, decompress the stream.
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ||
                    "x-gzip".equals(urlConnection.getHeaderField("Content-Encoding")))
            {
                results = getHttpResponse(new GZIPInputStream(in));
            }
            else
            {
                results = getHttpResponse(in);
            }

            return new JSONObject(results);
        }
        catch (Exception e)
        {
            // Any failure, from a network error to malformed JSON, is logged and turned into a
            // null result instead of propagating.
            Localytics.Log.e("An error occurred while downloading In-App meta data. Failing to show campaign.", e);
            return null;
        }
        finally
        {
            if (urlConnection != null)
            {
                // Disconnect runs on the success path and the failure path alike.
                urlConnection.disconnect();
            }
        }
    }

    @NonNull
    private String getHttpResponse(final InputStream inputStream) throws IOException
    {
        BufferedReader r = null;
        try
        {
            r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are joined without newlines, which
            // JSON parsing tolerates.
            while ((line = r.readLine()) != null)
            {
                total.append(line);
            }
            return total.toString();
        }
        finally
        {
            // Closing the reader also closes the stream it wraps.
            Utils.close(r);
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        responseConsumer.consume(result);
    }
}

package com.localytics.androidx;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Retrieves the GAID in the background and updates the main thread.
 */
final class AdidAsyncTask extends AsyncTask<Context, Void, DatapointHelper.AdvertisingInfo>
{
    private final MarketingWebViewManager webViewManager;

    /**
     * Receives the manager whose Adid is set once the lookup finishes.
     */
    AdidAsyncTask(MarketingWebViewManager webViewManager)
    {
        this.webViewManager = webViewManager;
    }

    @Override
    protected DatapointHelper.AdvertisingInfo doInBackground(Context... context)
    {
        // A null context skips the lookup and yields null, which onPostExecute turns into a
        // cleared Adid.
        if (null != context[0]) {
            boolean optedOut = LocalyticsManager.getInstance().isPrivacyOptedOut();

            // When privacy opt-out is on, no advertising info is read at all.
            return optedOut ? null : DatapointHelper.getAdvertisingInfo(context[0]);
        }

        return null;
    }

    @Override
    protected void onPostExecute(DatapointHelper.AdvertisingInfo result)
    {
        // Ensure the retrieved value is a valid GAID and if so, set the Adid value
        if ((null != result) && (!result.limitAdTracking) && (null != result.id)) {
            webViewManager.setAdid(result.id);
        } else {
            webViewManager.setAdid(null);
        }
    }
}

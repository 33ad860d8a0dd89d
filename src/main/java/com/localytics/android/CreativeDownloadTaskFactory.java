/*
 * Builds CreativeDownloadTask instances behind an instance method, so callers receive them typed
 * as ICreativeDownloadTask.
 */
package com.localytics.android;

import android.support.annotation.NonNull;

class CreativeDownloadTaskFactory
{
    /**
     * Passes every argument straight to the CreativeDownloadTask constructor.
     */
    ICreativeDownloadTask creativeDownloadTask(@NonNull final Creative creative,
            @NonNull final ICreativeDownloadTask.Priority creativePriority, final int creativeIndex,
            @NonNull final LocalyticsDelegate localyticsDelegate,
            @NonNull final ICreativeDownloadTaskCallback callback)
    {
        return new CreativeDownloadTask(creative, creativePriority, creativeIndex, localyticsDelegate, callback);
    }
}

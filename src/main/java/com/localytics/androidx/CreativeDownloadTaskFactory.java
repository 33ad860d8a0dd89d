/*
 * Creates a new CreativeDownloadTask on each call and returns it as the ICreativeDownloadTask
 * interface. The creative, priority, sequence number, delegate, callback and logger are passed to
 * the constructor unchanged.
 */
package com.localytics.androidx;

import androidx.annotation.NonNull;

/**
 * Produces {@link ICreativeDownloadTask}
 *
 */
class CreativeDownloadTaskFactory
{
    /* package */ ICreativeDownloadTask creativeDownloadTask(@NonNull Creative creative,
                                                             @NonNull ICreativeDownloadTask.Priority priority,
                                                             int sequence,
                                                             @NonNull LocalyticsDelegate localyticsDelegate,
                                                             @NonNull ICreativeDownloadTaskCallback callback,
                                                             Logger logger)
    {
        // Nothing is cached here, so two calls with the same creative produce two independent
        // tasks.
        return new CreativeDownloadTask(creative, priority, sequence, localyticsDelegate, callback, logger);
    }
}

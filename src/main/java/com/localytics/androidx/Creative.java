package com.localytics.androidx;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Data holding class for Messaging creative data.
 */
final class Creative
{
    private final int uniqueId;
    @Nullable
    private final String downloadUrl;
    @Nullable
    private final String localFileLocation;
    @Nullable
    private final String creativeUrl;
    @Nullable
    private final String basePath;
    @Nullable
    private final String zipName;

    /**
     * If any creatives needed to be downloaded, we create runnable to be called when they complete. Store that
     * runnable in this variable for later execution when download completes.
     */
    @Nullable
    private Runnable downloadCompletionCallback;

    /**
     * Constructor
     *
     * @param creativeData a map of creative data
     * @param callback     a callback to call after download of this creative completes.
     */
    Creative(@NonNull final Map<String, Object> creativeData, @Nullable Runnable callback)
    {
        // The unique id is read from the "campaign_id" entry, not from a separate creative id key,
        // so it always equals the campaign id in the map.
        this.uniqueId = JsonHelper.getSafeIntegerFromMap(creativeData, "campaign_id");
        // These fields are @Nullable because this constructor stores whatever the map yields; only
        // the other constructor declares its strings non-null.
        this.downloadUrl = JsonHelper.getSafeStringFromMap(creativeData, "download_url");
        this.localFileLocation = JsonHelper.getSafeStringFromMap(creativeData, "local_file_location");
        this.creativeUrl = JsonHelper.getSafeStringFromMap(creativeData, "creative_url");
        this.basePath = JsonHelper.getSafeStringFromMap(creativeData, "base_path");
        this.zipName = JsonHelper.getSafeStringFromMap(creativeData, "zip_name");

        // A null callback means nothing runs when the download completes.
        downloadCompletionCallback = callback;
    }

    /**
     * This constructor sets no completion callback. Attach one later with setCompletionCallback if
     * a download needs follow-up work.
     */
    Creative(final int uniqueId, @NonNull final String downloadUrl, @NonNull final String localFileLocation,
             @NonNull final String creativeUrl, @NonNull final String basePath, @NonNull final String zipName)
    {
        this.uniqueId = uniqueId;
        this.downloadUrl = downloadUrl;
        this.localFileLocation = localFileLocation;
        this.creativeUrl = creativeUrl;
        this.basePath = basePath;
        this.zipName = zipName;
    }

    /**
     * Get the unique id of this creative
     *
     * @return the unique id
     */
    final int getUniqueId()
    {
        return uniqueId;
    }

    /**
     * Get the url used to download this creative
     *
     * @return a string representing the url
     */
    @Nullable
    final String getDownloadUrl()
    {
        return downloadUrl;
    }

    /**
     * If the creative is already downloaded, get the location on disk
     *
     * @return a string representing the local file location if it is already downloaded.
     */
    @Nullable
    final String getLocalFileLocation()
    {
        return localFileLocation;
    }

    /**
     * Return the remote url of this creative
     *
     * @return returns the remote url for the creative.
     */
    @Nullable
    final String getCreativeUrl()
    {
        return creativeUrl;
    }

    /**
     * Get the base path for this creative's download
     *
     * @return the base path
     */
    @Nullable
    final String getBasePath()
    {
        return basePath;
    }

    /**
     * Return the creative zip file name
     *
     * @return the zip file name
     */
    @Nullable
    final String getZipName()
    {
        return zipName;
    }

    /**
     * The code to call after the creative download is complete
     *
     * @return the callback to call after download, or null if none needed
     */
    @Nullable
    public Runnable getDownloadCompletionCallback()
    {
        return downloadCompletionCallback;
    }

    /**
     * Set a callback code to call after creative download is complete
     *
     * @param callback the code to run once the download completes
     */
    public void setCompletionCallback(Runnable callback)
    {
        // This replaces any callback given at construction, and passing null removes it. The
        // callback is the only field that can change after construction.
        this.downloadCompletionCallback = callback;
    }
}

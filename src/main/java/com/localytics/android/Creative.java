/*
 * Holds the fields describing one downloadable creative: an integer id plus download URL, local
 * file location, creative URL, base path and zip name. Instances are built either from a
 * string-keyed map, with each field read through JsonHelper's safe getters, or from explicit
 * values. All fields are final and exposed only through package-private getters.
 */
package com.localytics.android;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

final class Creative
{
    /**
     * Filled from the "campaign_id" entry when built from a map, so it carries the campaign's id.
     */
    private final int uniqueId;

    @Nullable
    private final String  downloadUrl;

    @Nullable
    private final String  localFileLocation;

    @Nullable
    private final String  creativeUrl;

    @Nullable
    private final String  basePath;

    @Nullable
    private final String  zipName;

    /**
     * Reads each field from the map under a snake_case key, for example "download_url" for
     * downloadUrl.
     */
    Creative(@NonNull final Map<String, Object> creativeMap)
    {
        this.uniqueId = JsonHelper.getSafeIntegerFromMap(creativeMap, "campaign_id");
        this.downloadUrl = JsonHelper.getSafeStringFromMap(creativeMap, "download_url");
        this.localFileLocation = JsonHelper.getSafeStringFromMap(creativeMap, "local_file_location");
        this.creativeUrl = JsonHelper.getSafeStringFromMap(creativeMap, "creative_url");
        this.basePath = JsonHelper.getSafeStringFromMap(creativeMap, "base_path");
        this.zipName = JsonHelper.getSafeStringFromMap(creativeMap, "zip_name");

    }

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

    int getUniqueId()
    {
        return uniqueId;
    }

    @Nullable
    String getDownloadUrl()
    {
        return downloadUrl;
    }

    @Nullable
    String getLocalFileLocation()
    {
        return localFileLocation;
    }

    @Nullable
    String getCreativeUrl()
    {
        return creativeUrl;
    }

    @Nullable
    String getBasePath()
    {
        return basePath;
    }

    @Nullable
    String getZipName()
    {
        return zipName;
    }
}

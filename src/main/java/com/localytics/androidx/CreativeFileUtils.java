/*
 * Builds absolute file-system paths for downloaded creative assets: zip archives, unzipped
 * directories holding an index.html, and inbox thumbnails, for marketing rules, test-mode
 * campaigns and inbox entries. Every path is rooted at getZipFileDirPath, which picks the app's
 * no-backup files directory or its regular files directory and appends .localytics and the
 * configured app key. Methods returning a per-creative or grouping directory first create it
 * through ensureDir and return null when that fails. The name-only helpers and the two root
 * methods just format strings. The class holds no state and cannot be instantiated.
 */
package com.localytics.androidx;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

// Utility class for common file/directory operations for the creatives.
final class CreativeFileUtils
{
    /**
     * The private constructor prevents instantiation, since every member is static.
     */
    private CreativeFileUtils()
    {}

    /**
     * Name of the unzipped directory for a marketing rule; for example, id 42 gives
     * marketing_rule_42.
     */
    private static String getInAppCreativeDirectoryName(final long marketingRuleId)
    {
        return String.format("marketing_rule_%d", marketingRuleId);
    }

    /**
     * With useZip set, returns the archive name (amp_rule_42.zip for id 42). Otherwise returns the
     * same string as getInAppCreativeDirectoryName.
     */
    private static String getInAppLocalCreativeFilename(final long marketingRuleId, boolean useZip)
    {
        if (useZip)
        {
            return getInAppZipName(marketingRuleId);
        }
        // there is an index.html under the specified directory
        return String.format("marketing_rule_%d", marketingRuleId);
    }

    /* package */ static String getInAppZipName(final long marketingRuleId)
    {
        return String.format("amp_rule_%d.zip", marketingRuleId);
    }

    /**
     * Test-mode directory name keyed by campaign id and creative id. %s formats a null creative id
     * as the text null.
     */
    private static String getInAppTestModeCreativeDirectoryName(final long testModeCampaignId, final String testModeCreativeId)
    {
        return String.format("inapp_test_mode_campaign_%d_creative_%s", testModeCampaignId, testModeCreativeId);
    }

    /**
     * Test-mode counterpart of getInAppLocalCreativeFilename: the .zip name when useZip is set,
     * otherwise the bare directory name.
     */
    private static String getInAppTestModeLocalCreativeFilename(final long testModeCampaignId, final String testModeCreativeId, boolean
            useZip)
    {
        if (useZip)
        {
            return getInAppTestModeZipName(testModeCampaignId, testModeCreativeId);
        }
        // there is an index.html under the specified directory
        return String.format("inapp_test_mode_campaign_%d_creative_%s", testModeCampaignId, testModeCreativeId);
    }

    /* package */ static String getInAppLocalFileDirectory(final LocalyticsDelegate localyticsDelegate, final String uniqueHash)
    {
        // User-defined creatives go under user_defined_creative_paths in the creative root, one
        // subdirectory per uniqueHash, so callers passing the same hash share a directory.
        final String absoluteFilePath = getZipFileDirPath(localyticsDelegate) + File.separator + "user_defined_creative_paths"
                + File.separator
                + uniqueHash;

        // Returns null instead of a path whose directory could not be created.
        if (!ensureDir(absoluteFilePath))
        {
            return null;
        }

        return absoluteFilePath;
    }

    /* package */ static String getInAppTestModeZipName(final long testModeCampaignId, final String testModeCreativeId)
    {
        return String.format("inapp_test_mode_campaign_%d_creative_%s.zip", testModeCampaignId, testModeCreativeId);
    }

    @Nullable
    /* package */ static String getInAppLocalHtmlLocation(final long marketingRuleId, @NonNull LocalyticsDelegate localyticsDelegate)
    {
        final StringBuilder builder = new StringBuilder();
        // getInAppUnzipFileDirPath creates root/marketing_rule_<id> as a side effect, so the
        // result names index.html inside an existing directory.
        builder.append(getInAppUnzipFileDirPath(marketingRuleId, localyticsDelegate)).append(File.separator)
               .append("index.html");
        return builder.toString();
    }

    @Nullable
    /* package */ static String getInAppTestModeLocalHtmlLocation(final long testModeCampaignId, final String testModeCreativeId,
                                                                  @NonNull LocalyticsDelegate localyticsDelegate)
    {
        final StringBuilder builder = new StringBuilder();
        // Same shape as getInAppLocalHtmlLocation but under the test_mode subdirectory, e.g.
        // root/test_mode/inapp_test_mode_campaign_7_creative_abc/index.html.
        builder.append(getInAppTestModeUnzipFileDirPath(testModeCampaignId, testModeCreativeId, localyticsDelegate)).append(File.separator)
               .append("index.html");
        return builder.toString();
    }

    /* package */ static String getInAppLocalFileURL(final long marketingRuleId, boolean useZip,
                                                    @NonNull LocalyticsDelegate localyticsDelegate)
    {
        final StringBuilder builder = new StringBuilder();
        // For a zip, the result is root/amp_rule_<id>.zip and no directory is created. For the
        // unzipped form, root/marketing_rule_<id> is created and /index.html is appended.
        builder.append(getZipFileDirPath(localyticsDelegate))
               .append(File.separator).append(getInAppLocalCreativeFilename(marketingRuleId, useZip));
        if (!useZip)
        {
            final String absoluteFilePath = builder.toString();
            // Only the unzipped form needs the directory to exist; on failure, null is returned
            // before index.html is appended.
            if (!ensureDir(absoluteFilePath))
            {
                return null;
            }
            builder.append(File.separator)
                   .append("index.html");
        }
        return builder.toString();
    }

    @Nullable
    /* package */ static String getInAppTestModeLocalFileURL(final long testModeCampaignId, final String testModeCreativeId, boolean
            useZip, @NonNull LocalyticsDelegate localyticsDelegate)
    {
        if (useZip)
        {
            // do not create the directory
            final StringBuilder builder = new StringBuilder();
            // The archive name is appended directly to getZipFileDirPath, and neither the root nor
            // test_mode is created here.
            builder.append(getZipFileDirPath(localyticsDelegate))
                   .append(File.separator).append(getInAppTestModeLocalCreativeFilename(testModeCampaignId, testModeCreativeId, useZip));
            return builder.toString();
        }
        // The unzipped form delegates to getInAppTestModeLocalHtmlLocation, which creates the
        // creative directory beneath root/test_mode.
        return getInAppTestModeLocalHtmlLocation(testModeCampaignId, testModeCreativeId, localyticsDelegate);
    }

    /* package */ static String getInAppUnzipFileDirPath(final long marketingRuleId, @NonNull LocalyticsDelegate localyticsDelegate)
    {
        final StringBuilder builder = new StringBuilder();
        // The result is root/marketing_rule_<id>. The mkdirs inside ensureDir also creates the
        // root itself when it is absent.
        builder.append(getZipFileDirPath(localyticsDelegate)).append(File.separator)
               .append(getInAppCreativeDirectoryName(marketingRuleId));
        final String absoluteFilePath = builder.toString();
        if (!ensureDir(absoluteFilePath))
        {
            return null;
        }
        return absoluteFilePath;
    }

    /* package */ static String getInAppTestModeUnzipFileDirPath(final long testModeCampaignId, final String testModeCreativeId,
                                                                 @NonNull LocalyticsDelegate localyticsDelegate)
    {
        final StringBuilder builder = new StringBuilder();
        // Built on getTestModeZipFileDirPath, which creates root/test_mode before the per-creative
        // directory is added here.
        builder.append(getTestModeZipFileDirPath(localyticsDelegate)).append(File.separator)
               .append(getInAppTestModeCreativeDirectoryName(testModeCampaignId, testModeCreativeId));
        final String absoluteFilePath = builder.toString();
        if (!ensureDir(absoluteFilePath))
        {
            return null;
        }
        return absoluteFilePath;
    }

    /**
     * The inbox unzipped directory and the inbox archive share the inbox_creative_assets_<id>
     * stem; the archive only adds .zip.
     */
    private static String getInboxCreativeDirectoryName(final long inboxId)
    {
        return String.format("inbox_creative_assets_%d", inboxId);
    }

    private static String getInboxLocalThumbnailFilename(final long inboxId)
    {
        // Thumbnail file name, e.g. inbox_5.png for id 5, kept in the shared thumbnails directory
        // instead of the per-inbox directory.
        return String.format("inbox_%d.png", inboxId);

    }

    /**
     * Chooses between the archive name and the unzipped directory name, in the same way as the
     * in-app variant.
     */
    private static String getInboxLocalCreativeFilename(final long inboxId, boolean useZip)
    {
        if (useZip)
        {
            return getInboxZipName(inboxId);
        }
        // there is an index.html under the specified directory
        return String.format("inbox_creative_assets_%d", inboxId);
    }

    /* package */ static String getInboxZipName(final long inboxId)
    {
        return String.format("inbox_creative_assets_%d.zip", inboxId);
    }

    @Nullable
    /* package */ static String getInboxLocalHtmlLocation(final long inboxId, @NonNull LocalyticsDelegate localyticsDelegate)
    {
        final StringBuilder builder = new StringBuilder();
        // Points to index.html inside root/inbox_creative_assets_<id>; that directory is created
        // by getInboxUnzipFileDirPath.
        builder.append(getInboxUnzipFileDirPath(inboxId, localyticsDelegate)).append(File.separator).append("index.html");
        return builder.toString();
    }

    /* package */ static String getInboxLocalFileURL(final long inboxId, boolean useZip, @NonNull LocalyticsDelegate localyticsDelegate)
    {
        final StringBuilder builder = new StringBuilder();
        // The zip form is root/inbox_creative_assets_<id>.zip with nothing created; the unzipped
        // form creates that directory and appends /index.html.
        builder.append(getZipFileDirPath(localyticsDelegate)).append(File.separator)
               .append(getInboxLocalCreativeFilename(inboxId, useZip));
        if (!useZip)
        {
            final String absoluteFilePath = builder.toString();
            if (!ensureDir(absoluteFilePath))
            {
                return null;
            }
            builder.append(File.separator)
                   .append("index.html");
        }
        return builder.toString();
    }

    /* package */ static String getInboxUnzipFileDirPath(final long inboxId, @NonNull LocalyticsDelegate localyticsDelegate)
    {
        final StringBuilder builder = new StringBuilder();
        builder.append(getZipFileDirPath(localyticsDelegate)).append(File.separator)
               .append(getInboxCreativeDirectoryName(inboxId));
        final String absoluteDirPath = builder.toString();
        if (!ensureDir(absoluteDirPath))
        {
            return null;
        }

        return absoluteDirPath;
    }

    @NonNull
    /* package */ static String getInboxLocalThumbnailLocation(final long inboxId,
                                                               @NonNull LocalyticsDelegate localyticsDelegate)
    {
        final StringBuilder builder = new StringBuilder();
        // Only the thumbnails directory is created by this call; the PNG file itself is neither
        // created nor checked.
        builder.append(getInboxThumbnailFileDirPath(localyticsDelegate)).append(File.separator)
               .append(getInboxLocalThumbnailFilename(inboxId));
        return builder.toString();
    }

    /* package */ static String getInboxThumbnailFileDirPath(@NonNull LocalyticsDelegate localyticsDelegate)
    {
        final StringBuilder builder = new StringBuilder();
        // A single thumbnails directory holds the images for every inbox id.
        builder.append(getZipFileDirPath(localyticsDelegate)).append(File.separator)
               .append("thumbnails");

        final String absoluteDirPath = builder.toString();
        if (!ensureDir(absoluteDirPath))
        {
            return null;
        }

        return absoluteDirPath;
    }

    /* package */ static String getTestModeZipFileDirPath(@NonNull LocalyticsDelegate localyticsDelegate)
    {
        final StringBuilder builder = new StringBuilder();
        builder.append(getZipFileDirPath(localyticsDelegate)).append(File.separator)
               .append("test_mode");

        final String absoluteDirPath = builder.toString();
        if (!ensureDir(absoluteDirPath))
        {
            return null;
        }

        return absoluteDirPath;
    }

    /* package */ static String getOldZipFileDirPath(@NonNull LocalyticsDelegate localyticsDelegate)
    {
        // Root under the app's regular files directory: <filesDir>/.localytics/<app key>. The app
        // key is read from the LocalyticsConfiguration singleton on every call, and nothing is
        // created on disk.
        return localyticsDelegate.getAppContext().getFilesDir().getAbsolutePath() + File.separator
                + ".localytics" + File.separator + LocalyticsConfiguration.getInstance().getAppKey();
    }

    /* package */ @NonNull
    static String getZipFileDirPath(@NonNull LocalyticsDelegate localyticsDelegate)
    {
        final StringBuilder builder = new StringBuilder();
        // The delegate flag selects the no-backup files directory, which Android leaves out of
        // automatic backups; otherwise the older files-directory root is used. Both roots end in
        // .localytics/<app key>, so changing the flag moves where every creative path in this
        // class resolves.
        if (localyticsDelegate.isUsingNoBackupDirectoryForCreatives())
        {
            builder.append(localyticsDelegate.getAppContext().getNoBackupFilesDir().getAbsolutePath());
            builder.append(File.separator).append(".localytics").append(File.separator)
                   .append(LocalyticsConfiguration.getInstance().getAppKey());
            return builder.toString();
        }
        // Fall back to the old location in the files directory
        return getOldZipFileDirPath(localyticsDelegate);
    }

    private static boolean ensureDir(@NonNull final String absoluteDirPath)
    {
        final File file = new File(absoluteDirPath);
        // An existing directory passes without changes. A regular file with the same name counts
        // as missing, and mkdirs then fails because the name is taken, which leads to the warning
        // and false.
        if (!file.exists() || !file.isDirectory())
        {
            // mkdirs also creates any missing parents, so one call can build the whole chain from
            // the root down.
            if (!file.mkdirs())
            {
                // Cannot create the target folder for saving the decompressed file
                Logger.get()
                      .log(Logger.LogLevel.WARN, String.format("Could not create the directory %s for saving the decompressed file.",
                                                               file.getAbsolutePath()));
                return false;
            }
        }
        return true;
    }
}

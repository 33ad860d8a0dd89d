package com.localytics.androidx;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Thread responsible for uploading analytics data to web services.
 */
final class AnalyticsUploader extends UploadThread
{
    /**
     * Filled with the analytics host and then the API key, and prefixed by
     * Constants.getHTTPPreface().
     */
    static final String ANALYTICS_URL_PATH = "%s/api/v4/applications/%s/uploads";

    /**
     * Reference to the data that we are trying to upload.
     */
    final TreeMap<Integer, Object> data;

    /**
     * Constructor for the upload thread given all the data necessary in order
     * to do the upload.
     *
     * @param data                 The analytics data that we should upload.
     * @param customerId           The customer id to use for the upload (could be null).
     * @param localyticsDelegate   The handle to the long running threads and services of the library.
     * @param uploadThreadListener Listener which will be notified when this upload finishes.
     * @param logger               The logger to report errors to.
     */
    AnalyticsUploader(TreeMap<Integer, Object> data, String customerId, LocalyticsDelegate localyticsDelegate, UploadThreadListener uploadThreadListener, Logger logger)
    {
        super(customerId, localyticsDelegate, uploadThreadListener, logger);
        this.data = data;
    }

    /**
     * Method to do the actual uploading in the background.
     *
     * @return the last uploaded key, or 0 if nothing was uploaded
     */
    @Override
    int uploadData()
    {
        try {
            if (data.isEmpty()) {
                return 0;
            }

            // TreeMap iterates in ascending key order, so rows are sent in key order.
            Iterator<Map.Entry<Integer, Object>> iterator = data.entrySet().iterator();

            StringBuilder dataBuilder = new StringBuilder();

            String apiKey = getApiKey();

            while (iterator.hasNext()) {
                // Each value is appended using its string form.
                Map.Entry<Integer, Object> dataEntry = iterator.next();
                dataBuilder.append(dataEntry.getValue());
                // Every row, including the last, ends with a newline. For example, keys 3, 7 and 9
                // holding "a", "b" and "c" give "a\nb\nc\n".
                dataBuilder.append('\n');
            }

            final String analyticsHost = LocalyticsConfiguration.getInstance().getAnalyticsHost();
            final String urlString = Constants.getHTTPPreface()
                    + String.format(ANALYTICS_URL_PATH, analyticsHost, apiKey);

            if (upload(UploadType.ANALYTICS, urlString, dataBuilder.toString())) {
                // Returns the highest key sent, which is 9 in the example above, so everything up
                // to and including it counts as uploaded.
                return data.lastKey();
            }
        } catch (Exception e) {
            logger.log(Logger.LogLevel.ERROR, "Exception while uploading data", e);
        }

        // Zero is returned for empty data, a failed upload or any exception, so it cannot be told
        // apart from a real key of 0.
        return 0;
    }
}

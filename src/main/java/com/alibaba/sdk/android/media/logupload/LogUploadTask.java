/*
 * Uploads the reporter's pending log files in one multipart POST, and on a confirmed success
 * deletes them and empties the list. Otherwise, while reporter.limitReporterCapability() returns
 * true, it posts a retry one hour later on the main handler. The task shares the pendingFiles list
 * and the uploading flag with LogReporter, and it clears that flag after every outcome.
 */
package com.alibaba.sdk.android.media.logupload;

import android.util.Log;

import com.alibaba.sdk.android.media.Config;
import com.alibaba.sdk.android.media.utils.HttpUtils;
import com.alibaba.sdk.android.media.utils.MainThreadDelivery;
import com.alibaba.sdk.android.media.utils.MultipartBuilder;
import com.alibaba.sdk.android.media.utils.NetworkResponse;

import java.io.File;

import org.json.JSONObject;

final class LogUploadTask implements Runnable {

    final LogReporter reporter;

    LogUploadTask(LogReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        try {

            MultipartBuilder multipartBuilder = new MultipartBuilder();
            for (File file : reporter.pendingFiles) {
                multipartBuilder.addPart(file.getName(), file);
            }

            final NetworkResponse response = HttpUtils.post(Config.BI_HOST_LOGPUSH, null, multipartBuilder.build(null));

            if (response != null) {
                Log.w("MediaReport", "uploadLogFiles  " + response.getStrBody());
            }

            // Success needs a non-null OK response whose body parses as JSON with "success" true.
            // optBoolean yields false when the field is absent. A body that is not JSON throws
            // into the catch, so the files stay pending and a retry is scheduled.
            if ((response != null) && response.isOk() && new JSONObject(response.getStrBody()).optBoolean("success")) {
                for (File file : reporter.pendingFiles) {
                    file.delete();
                }
                reporter.pendingFiles.clear();

                // The return still runs the finally block, but the list is now empty, so no retry
                // is posted.
                return;
            }

        } catch (final Exception e) {
            e.printStackTrace();

        } finally {

            // Retry in an hour while files are still pending.
            if (!reporter.pendingFiles.isEmpty() && reporter.limitReporterCapability()) {
                MainThreadDelivery.MAIN_HANDLER.postDelayed(new RetryUploadTask(this), 60 * 60 * 1000);
            }

            // This runs on every path, including exceptions, so a failed upload never leaves the
            // flag stuck and blocks later uploads.
            reporter.uploading.set(false);
        }
    }
}

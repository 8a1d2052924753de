/*
 * Hands a file path to the system package installer through an ACTION_VIEW intent with the APK
 * MIME type. The new-task flag lets it start from a non-activity context.
 */
package com.ixsaza.shike.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 安装下载好的 apk
 */
public class Tools {
    public static void installApkFromPath(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

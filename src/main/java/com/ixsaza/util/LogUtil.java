/*
 * Passes a message to Android's Log.println only when BuildConfig.LOG_DEBUG is true.
 */
package com.ixsaza.util;

import android.util.Log;

import com.ixsaza.qingwanke.BuildConfig;

public class LogUtil {

    public static void log(int priority, String tag, String msg) {
        if (BuildConfig.LOG_DEBUG) {
            Log.println(priority, tag, msg);
        }
    }
}

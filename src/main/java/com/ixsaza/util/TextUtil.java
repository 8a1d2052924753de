/*
 * Formats voice-message durations as minutes and seconds and copies plain text to the clipboard,
 * reporting any exception as false.
 */
package com.ixsaza.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.Locale;

public class TextUtil {

    public static String getReadableSpeakDuration(long millis) {
        // Whole seconds, truncated: 65400 ms gives 65 s, shown as "1:05"; 999 ms shows "0:00".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean copyToClipboard(Context context, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

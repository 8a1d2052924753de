/*
 * Static helpers for Android views and user data: a network check, clipboard copy, hiding the soft
 * keyboard, dp and px conversion, and masking of phone numbers, WeChat ids and Alipay accounts for
 * display.
 */
package com.ixsaza.shike.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utils {

    /**
     * Returns false for a null Context, a missing ConnectivityManager or no active network, and
     * true only when the active network reports available.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        boolean netState = false;
        if (ctx != null) {
            ConnectivityManager mgr = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mgr != null) {
                NetworkInfo info = mgr.getActiveNetworkInfo();
                netState = (info != null && info.isAvailable());
            }
        }
        return netState;
    }

    public static void copy(Context ctx, String content) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(content);
    }


    /**
     * Logs the input next to its starFormat result under the tag "view".
     */
    public static void formatTest(String s) {
        Log.v("view", s + " ==> " + starFormat(s));
    }

    /**
     * For strings RegUtil accepts as mobile numbers, keeps characters 0-2 and 7-10 and stars the
     * middle four, so "13812345678" becomes "138****5678"; anything else comes back unchanged.
     */
    public static String formatPhone(String s) {
        if (!TextUtils.isEmpty(s) && RegUtil.isMobileNO(s)) {
            s = s.substring(0, 3) + "****" + s.substring(7, 11);
        }
        return s;
    }

    /**
     * Keeps the first four characters and appends three stars, so "abcdef" becomes "abcd***"; four
     * characters or fewer are returned as is.
     */
    public static String formatWeixin(String s) {
        if (!TextUtils.isEmpty(s) && s.length() > 4) {
            s = s.substring(0, 4) + "***";
        }
        return s;
    }

    /**
     * Only strings longer than 11 characters are masked, keeping the first three and last four, so
     * "abcdefghijkl" becomes "abc****ijkl".
     */
    public static String formatAlipay(String s) {
        if (!TextUtils.isEmpty(s) && s.length() > 11) {
            s = s.substring(0, 3) + "****" + s.substring(s.length() - 4, s.length());
        }
        return s;
    }

    /**
     * Picks a mask by type: mobile numbers as in formatPhone, emails of 11 or more characters keep
     * three first and four last, and other strings of at least four characters keep three and add
     * "***".
     */
    private static String starFormat(String s) {
        if (!TextUtils.isEmpty(s)) {
            if (RegUtil.isMobileNO(s)) {
                s = s.substring(0, 3) + "****" + s.substring(7, 11);
            } else if (RegUtil.isEmail(s)) {
                if (s.length() >= 11) {
                    s = s.substring(0, 3) + "****" + s.substring(s.length() - 4, s.length());
                }
            } else {
                if (s.length() >= 4) {
                    s = s.substring(0, 3) + "***";
                }
            }
        }
        return s;
    }

    /**
     * Hides the soft keyboard for the window that v is attached to.
     */
    public static void hideSystemKeyBoard(Context ctx, View v) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Adding 0.5 before the int cast rounds positive results; at density 1.5, 15dp gives 22.5 +
     * 0.5 = 23 px.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Same rounding in reverse; at density 1.5, 25px gives 16.67 + 0.5, truncated to 17 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}

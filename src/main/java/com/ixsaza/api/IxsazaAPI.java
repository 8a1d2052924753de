/*
 * Builds the JSON header string sent with server requests and the MD5 signature it carries.
 * getFFapi stamps the request with the device time in seconds, shifted by the shared time_diff
 * offset. It adds the app version from the package manager and signs a salt, the controller, the
 * action and a prefix of that time. getMD5 turns the digest into lowercase hex.
 */
package com.ixsaza.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IxsazaAPI {
    public static final String BASE_URL = "http://www.sample-site.example/index.php?s=";
    public static final String WEB_URL = "http://www.sample-site.example";
    public static final String LOGO_URL = WEB_URL + "/Public/Home/images/logo.png";
    public static final String MESSAGE_URL = "http://msg.sample-site.example:889";

    public static String YOUSHIKE_URL = "http://api.partner-site.example/api.php";
    public static String OFFLINE_FILE_URL_PREFIX = "http://msg.sample-site.example:889";

    /**
     * Offset in seconds added to the device clock in getFFapi; it is shared by every instance and
     * starts at 0.
     */
    public static long time_diff = 0;

    public String getVersion(Context context) {
        // Returned unchanged if the package info lookup throws.
        String versionName = "1.0.1";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    public String getFFapi(Context context, String controller, String action, String mid) {
        // Unix time in seconds, so it has 10 digits today and the 8-character prefix below drops
        // the last two.
        long cTime = (System.currentTimeMillis()) / 1000 + time_diff;
        Log.v("view", "time_diff" + time_diff);
        JsonObject ffapi = new JsonObject();
        ffapi.addProperty("mid", mid);
        ffapi.addProperty("appid", "1");
        ffapi.addProperty("ctid", 1);
        ffapi.addProperty("atid", 1);
        ffapi.addProperty("ver", getVersion(context));
        ffapi.addProperty("skey", "");
        ffapi.addProperty("lang", 1);
        ffapi.addProperty("time", cTime);
        try {
            // The prefix makes the signature change only every 100 seconds; for cTime 1234567890
            // the signed suffix is "12345678". If building it throws, the header is sent without a
            // sig field.
            String sign = getMD5("SIG_SALT_PLACEHOLDER" + controller + action + String.valueOf(cTime).substring(0, 8));
            ffapi.addProperty("sig", sign);
        } catch (Exception e) {
        }
        Log.v("view", ffapi.toString());
        return ffapi.toString();
    }

    public String getMD5(String val) {
        String result = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(val.getBytes("UTF-8"));
            byte[] encryption = md5.digest();

            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // toHexString drops leading zeros, so a byte 0x0a gives "a" and is padded to "0a",
                // keeping the result at 32 hex characters.
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }

            result = strBuf.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }

        // Empty string if MD5 or UTF-8 is unavailable.
        return result;
    }
}

/*
 * Sends API calls as multipart POSTs carrying query parameters c and a, a signed ffapi field and a
 * data field, then passes the JSON answer to a listener. Static fields hold the session shared by
 * all instances: mid and skey from the last successful devLogin, and time_diff taken from server
 * time. All three feed into each ffapi. Codes 22 and 42 resend the same request once, and an empty
 * c starts a new devLogin instead.
 */
package com.ixsaza.shike.api;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.ixsaza.api.IxsazaAPI;
import com.ixsaza.util.Prefs;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

/**
 * 接口客户端:multipart 提交 ffapi 和 data,结果在主线程回调
 */
public class Oola {
    public static String BASE_URL;
    /**
     * Holds the server clock minus the device clock, in seconds; it is copied into IxsazaAPI
     * before each ffapi is built.
     */
    public static long time_diff = 0;
    public static int mid;
    public static String skey = "";
    public static final String SEN_KEY = "SEN_KEY";

    private final Context context;

    private Oola(Context context) {
        this.context = context;
    }

    public static Oola with(Context context) {
        return new Oola(context);
    }

    public static Oola with(Fragment fragment) {
        return new Oola(fragment.getActivity());
    }

    public void post(M m, OolaResultListner listener) {
        post(m, null, listener);
    }

    public void post(M m, String data, OolaResultListner listener) {
        post(BASE_URL, m.getControl(), m.name(), data, listener);
    }

    public void post(String url, String c, String a, String data, OolaResultListner listener) {
        send(url, c, a, data, listener, true);
    }

    private Builders.Any.M request(String url, String c, String a, String data) {
        // Sets a 10-second timeout. A null data is sent as an empty field, so the part is always
        // present.
        return Ion.with(context).load((TextUtils.isEmpty(url) ? BASE_URL : url) + "?c=" + c + "&a=" + a)
                .setTimeout(10000)
                .setMultipartParameter("ffapi", getFFapi(c, a))
                .setMultipartParameter("data", data == null ? "" : data);
    }

    private void send(final String url, final String c, final String a, final String data,
                      final OolaResultListner listener, final boolean retry) {
        request(url, c, a, data).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                handle(url, c, a, data, e, result, listener, retry);
            }
        });
    }

    public JsonObject get(M m, String data) {
        try {
            // Blocks the calling thread until the answer arrives, so it must not run on the main
            // thread. Any failure returns null, and no retry or login handling is applied.
            return request(BASE_URL, m.getControl(), m.name(), data).asJsonObject().get();
        } catch (Exception e) {
            return null;
        }
    }

    public void handleResult(String url, String c, String a, String data, Exception e, JsonObject result,
                               OolaResultListner listener) {
        handle(url, c, a, data, e, result, listener, true);
    }

    private void handle(String url, String c, String a, String data, Exception e, JsonObject result,
                        OolaResultListner listener, boolean retry) {
        // Transport errors and empty answers go straight to onError; the exception may be null
        // when only the result is missing.
        if (e != null || result == null) {
            if (listener != null) listener.onError(e);
            return;
        }
        // A missing code becomes -1, which matches none of the handled cases and reaches
        // onCompleted unchanged.
        int code = result.has("code") ? result.get("code").getAsInt() : -1;
        if (code == 22 || code == 42) {
            if (result.has("time")) {
                // For example, a server time of 1000 seconds while the device reads 990 gives a
                // time_diff of 10.
                time_diff = result.get("time").getAsLong() - System.currentTimeMillis() / 1000;
            }
        }
        // This check runs before the retry and before onCompleted: the listener only hears back
        // through the devLogin answer.
        if (TextUtils.isEmpty(c)) {
            // 无可重发的请求(页面报告登录失效):重新登录
            post(M.devLogin, MobileData.with(context).getData().toString(), listener);
            return;
        }
        // Only the first attempt resends. The second send passes retry false, so a repeated 22 or
        // 42 falls through to the listener.
        if ((code == 22 || code == 42) && retry) {
            send(url, c, a, data, listener, false);
            return;
        }
        // A successful devLogin refreshes the session used to sign every later call, and mid is
        // also saved to preferences.
        if (code == 1 && M.devLogin.name().equals(a)) {
            JsonObject body = result.getAsJsonObject("body");
            mid = body.get("mid").getAsInt();
            skey = body.has("skey") ? body.get("skey").getAsString() : "";
            Prefs.with(context).save("mid_2", mid);
        }
        if (listener != null) listener.onCompleted(result, code);
    }

    public String getFFapi(String c, String a) {
        IxsazaAPI.time_diff = time_diff;
        // The IxsazaAPI signature is parsed back into an object so skey can be added; if it is not
        // valid JSON, ffapi carries only skey.
        JsonObject ffapi = JsonStr.from(new IxsazaAPI().getFFapi(context, c, a, "" + mid));
        ffapi.addProperty("skey", skey);
        return ffapi.toString();
    }

    public String genUrl(M m) {
        return genUrl("&c=" + m.getControl() + "&a=" + m.name());
    }

    public String genUrl(String query) {
        // query must start with '&', as genUrl(M) supplies, since it is appended directly after
        // ver.
        return BASE_URL + "?mid=" + mid + "&skey=" + skey + "&ver=" + getVersion() + query;
    }

    public int getMid() {
        return mid;
    }

    public String getChannelId() {
        return MobileData.getChannelFromApk(context, "channel");
    }

    public String getVersion() {
        return new IxsazaAPI().getVersion(context);
    }
}

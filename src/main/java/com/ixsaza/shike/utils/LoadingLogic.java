/*
 * Runs the startup sequence behind a loading screen and reports back through LoadingCallBack.
 * start fetches the domain config, falling back to the cached copy. initUrlAndLoginCallback
 * applies the endpoints, clock offset, ad image and tab settings, then always calls login.
 * loginCallback starts the chat and upload services and then either shows an update dialog or goes
 * straight to onLoadEnd. onLoadEnd hands over the tab JSON and, once maxTime has passed since
 * login began, the ad data. A failure at either network step shows a retry dialog, which onPause
 * and onResume hold back while the activity is paused.
 */
package com.ixsaza.shike.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.api.IxsazaAPI;
import com.ixsaza.chat.ChatService;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.MobileData;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.service.HeartService;
import com.ixsaza.shike.service.UploadService;
import com.ixsaza.util.Prefs;

import java.io.File;

public class LoadingLogic {
    /**
     * Fallback tab layout: a JSON array of five tabs, each with title, type, actType, a relative
     * url query and an Android icon selector name. onLoadEnd uses it when no "tabkv" is saved, and
     * it is sent directly when applying the domain response throws.
     */
    public static final String DEFAULT_TABS = "[{\"title\":\"首页\",\"type\":1,\"actType\":1,\"url\":\"&c=Task&a=htFreeList\",\"android_ico\":\"selector_tab_make_money\"},{\"title\":\"抽奖\",\"type\":1,\"actType\":1,\"url\":\"&c=Pt&a=htDoLot\",\"android_ico\":\"selector_tab_wheel\"},{\"title\":\"消息\",\"type\":0,\"actType\":1,\"url\":\"&c=Task&a=htFreeList\",\"android_ico\":\"selector_tab_msg\"},{\"title\":\"发现\",\"type\":1,\"actType\":1,\"url\":\"&c=Fd&a=htDiscover\",\"android_ico\":\"selector_tab_discover\"},{\"title\":\"我\",\"type\":1,\"actType\":1,\"url\":\"&c=Mb&a=htMe\",\"android_ico\":\"selector_tab_me\"}]";

    private Activity context;

    /**
     * Wall-clock time at which login() began; onLoadEnd measures the splash delay from it.
     */
    private long time;

    private LoadingCallBack callBack;

    private String adUrl;
    private Bitmap adImage;
    /**
     * Set when a login-failure dialog is due, so onResume knows to dismiss it and restart; start()
     * clears it.
     */
    private boolean loginFail = false;

    private MaterialDialog dialog;

    /**
     * While true, onLoginFail records the failure without showing a dialog, since the activity is
     * not in front.
     */
    private boolean paused = false;

    /**
     * Milliseconds used two ways: the deadline for the ad image, measured from start(), and the
     * minimum time from login() to onCompleted.
     */
    private int maxTime = 2000;

    /**
     * Seconds value passed through to onCompleted, 3 unless the domain response supplies
     * "andr_start_time".
     */
    private int andr_start_time = 3;

    public LoadingLogic(Activity context, int maxTime, LoadingCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
        this.maxTime = maxTime;
    }

    /**
     * Each call, including retries from the failure dialog and onResume, resets the failure flag
     * and the ad-image timer before issuing a new domain request.
     */
    public void start() {
        loginFail = false;
        imgLoadTime = System.currentTimeMillis();
        // The build kind comes from the app_online string resource; only the exact text "true"
        // selects the release branch, which differs from the other branch only in its chat
        // endpoint and domain URL.
        boolean release = "true".equals(context.getResources().getString(R.string.app_online));
        if (release) {
            ChatService.HOST = "203.0.113.10";
            ChatService.PORT = 1699;
            // The domain request is keyed by device data (mid, imei, mac) plus app id, channel and
            // version, so this object must hold those three fields or the call throws here.
            JsonObject obj = MobileData.with(context).getData();
            String url = "http://api.example/domain.php?mid=" + obj.get("mid").getAsInt() + "&appid=" + context.getString(R.string.app_id) + "&chid=" + Oola.with(context).getChannelId() + "&ver=" + Oola.with(context).getVersion() + "&ctid=1&imei=" + obj.get("imei").getAsString() + "&mac=" + obj.get("mac").getAsString();
            Log.v("view", url);
            Ion.with(context).load("GET", url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // A fresh response is valid only if it has "url"; it is cached under
                    // "domain.php" so a later offline start can reuse it through the else branch.
                    if (result != null && result.has("url")) {
                        Prefs.with(context).save("domain.php", result);
                        initUrlAndLoginCallback(result);
                    } else {
                        JsonObject tmpJson = Prefs.with(context).getJson("domain.php");
                        if (tmpJson.has("url")) {
                            initUrlAndLoginCallback(tmpJson);
                        } else {
                            onLoginFail("登录异常,请检查网络,是否重新登录?");
                        }
                    }
                }
            });
        } else {

            ChatService.HOST = "192.168.1.196";
            ChatService.PORT = 1688;

            JsonObject obj = MobileData.with(context).getData();
            String url = "http://192.168.1.20/qingKe/domain.php?mid=" + obj.get("mid").getAsInt() + "&appid=" + context.getString(R.string.app_id) + "&chid=" + Oola.with(context).getChannelId() + "&ver=" + Oola.with(context).getVersion() + "&ctid=1&imei=" + obj.get("imei").getAsString() + "&mac=" + obj.get("mac").getAsString();
            Log.v("view", url);
            Ion.with(context).load("GET", url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (result != null && result.has("url")) {
                        Prefs.with(context).save("domain.php", result);
                        initUrlAndLoginCallback(result);
                    } else {
                        JsonObject tmpJson = Prefs.with(context).getJson("domain.php");
                        if (tmpJson.has("url")) {
                            initUrlAndLoginCallback(tmpJson);
                        } else {
                            onLoginFail("登录异常,请检查网络,是否重新登录?");
                        }
                    }
                }
            });
        }


    }

    /**
     * Applies the domain config to static state used by the network and chat clients; optional
     * keys are applied only when present. Any exception sends DEFAULT_TABS to the callback, but
     * login still runs afterwards.
     */
    private void initUrlAndLoginCallback(JsonObject result) {
        try {

            Log.v("view", "initUrlAndLoginCallback:" + result.toString());
            String url = result.get("url").getAsString();
            url = url + "/api.php";
            // Both API clients share one base URL, e.g. "u" becomes "u/api.php".
            Oola.BASE_URL = url;
            IxsazaAPI.YOUSHIKE_URL = url;

            if (result.has("time")) {
                long serverTime = result.get("time").getAsLong();
                long now = System.currentTimeMillis() / 1000;
                // The offset is in seconds: server time 1000 against a local 990 gives 10. It is
                // persisted and also set on Oola for immediate use.
                long time_diff = serverTime - now;
                Prefs.with(context).save("TIME_DIFF", time_diff);
                Oola.time_diff = time_diff;
            }

            // A "chat" block overrides the endpoint set in start(), and it must contain url, ip
            // and port, or the catch below takes over.
            if (result.has("chat")) {
                JsonObject chat = result.get("chat").getAsJsonObject();
                IxsazaAPI.OFFLINE_FILE_URL_PREFIX = chat.get("url").getAsString();
                ChatService.HOST = chat.get("ip").getAsString();
                ChatService.PORT = chat.get("port").getAsInt();
            }

            // The start-screen image URL is saved, and the image is loaded in the background; the
            // login flow does not wait for it.
            if (result.has("andr_start")) {
                String andr_start = result.get("andr_start").getAsString();
                Prefs.with(context).save("andr_start", andr_start);
                ImageLoader.getInstance().loadImage(andr_start, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // imgLoadTime holds the start() timestamp until this point and is then
                        // replaced by elapsed milliseconds; with maxTime 2000, a load taking 1200
                        // keeps the bitmap, while one taking 2500 leaves adImage unset.
                        imgLoadTime = System.currentTimeMillis() - imgLoadTime;
                        Log.v("load", "imgLoadTime:" + imgLoadTime);
                        if (imgLoadTime < maxTime) {
                            adImage = loadedImage;
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }
                });
            }

            // The ad link is cleared when absent, so a URL from an earlier response does not carry
            // over to a retry.
            if (result.has("andr_start_url")) {
                adUrl = result.get("andr_start_url").getAsString();
            } else {
                adUrl = null;
            }

            if (result.has("andr_start_time")) {
                andr_start_time = result.get("andr_start_time").getAsInt();
                Log.v("view", "andr_start_time:" + andr_start_time);
            }

            // Custom tabs are stored only when "tabkv_sw" equals 1; otherwise any tab JSON already
            // saved stays, and onLoadEnd falls back to DEFAULT_TABS when none exists.
            if (result.has("tabkv_sw") && result.get("tabkv_sw").getAsInt() == 1) {
                Prefs.with(context).save("tabkv", result.get("tabkv").toString());
            }

        } catch (Exception e) {
            callBack.onTabData(DEFAULT_TABS);
        }
        // Called after the try/catch so login proceeds even when the config was only partly
        // applied.
        login();
    }


    /**
     * Timestamp at start(), then elapsed load time once the ad image completes; see
     * onLoadingComplete above.
     */
    private long imgLoadTime;


    private void login() {
        // The splash timer starts here, not in start(), so the minimum delay in onLoadEnd excludes
        // the domain request.
        time = System.currentTimeMillis();
        Oola.with(context).post(M.devLogin, MobileData.with(context).getData().toString(),
                new OolaResultListner() {

                    @Override
                    public void onError(@Nullable Exception e) {
                        JsonObject json = Prefs.with(context).getJson("M.devLogin");
                        if (json.has("body")) {
                            loginCallback(json);
                        } else {
                            onLoginFail("登录异常,请检查网络,是否重新登录?");
                        }
                    }

                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        // Network errors and replies without "body" both fall back to the last
                        // successful login cached under "M.devLogin"; only when that cache lacks
                        // "body" too does the failure dialog appear.
                        if (result == null || !result.has("body")) {
                            JsonObject json = Prefs.with(context).getJson("M.devLogin");
                            if (json.has("body")) {
                                loginCallback(json);
                            } else {
                                onLoginFail("登录异常,请检查网络,是否重新登录?");
                            }
                        } else {
                            loginCallback(result);
                            // Caching happens after loginCallback, so the reply is saved even if
                            // parsing it inside loginCallback failed.
                            Prefs.with(context).save("M.devLogin", result);
                        }
                    }
                });

    }

    /**
     * Reads the login body: mid, icon and nick are required, and a missing one, or a mid that is
     * not an integer, lands in the catch and shows the failure dialog. Optional fields are saved,
     * then control passes to the update check or straight to onLoadEnd.
     */
    private void loginCallback(JsonObject result) {
        try {
            Prefs.with(context).save(Oola.SEN_KEY, 0);
            JsonObject json = result.get("body").getAsJsonObject();
            if (json.has("cusdid")) {
                String cusdid = json.get("cusdid").getAsString();
                Prefs.with(context).putCusdid(cusdid);
            }
            int mid = Integer.parseInt(json.get("mid").getAsString());
            String icon = json.get("icon").getAsString();
            String nick = json.get("nick").getAsString();
            ChatService.startChatService(context, mid, icon, nick, "com.oola.app.oola_chat_start");
            Intent intent = new Intent(context, UploadService.class);
            context.startService(intent);
            if (json.has("areat")) {
                long areat = json.get("areat").getAsLong();
                // "areat" arrives in seconds and is stored in milliseconds, e.g. 30 becomes 30000.
                Prefs.with(context).save("areat", areat * 1000);
            }

            if (json.has("ff")) {
                // A malformed "ff" value is ignored rather than failing the whole login.
                try {
                    JsonObject ffObj = json.get("ff").getAsJsonObject();
                    Prefs.with(context).save("FF", ffObj);
                } catch (Exception e) {
                }
            }

            if (json.has("update")) {
                final JsonObject update = json.get("update").getAsJsonObject();
                updateLogic(update);
            } else {
                onLoadEnd();
            }

        } catch (Exception e) {
            onLoginFail("登录异常,请检查网络,是否重新登录?");
        }
    }

    /**
     * Sends the tab JSON right away, then delays onCompleted so the splash lasts at least maxTime
     * after login began: with maxTime 2000, a login taking 500 ms waits another 1500; one taking
     * 2500 ms gives -500, which is clamped to 0.
     */
    private void onLoadEnd() {
        final String json = Prefs.with(context).getString(
                "tabkv",
                DEFAULT_TABS);

        callBack.onTabData(json);
        long delay = maxTime - (System.currentTimeMillis() - time);
        // The Handler takes the current thread's looper, so this must run on a thread that has
        // one, as the UI-thread callbacks here do.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callBack.onCompleted(adImage, adUrl, andr_start_time);
            }
        }, Math.max(delay, 0L));
    }


    /**
     * Update type 1 is optional: cancel or dismiss continues via onLoadEnd. Any other type is
     * forced: the dialog cannot be cancelled, and the negative button closes the activity.
     */
    private void updateLogic(final JsonObject update) {
        if (update.get("type").getAsInt() == 1) {
            new MaterialDialog.Builder(context).title("发现新版本").theme(Theme.LIGHT)
                    .content(update.get("desc").getAsString())
                    .positiveText(R.string.update)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(final MaterialDialog dialog) {
                            // The dismiss listener is cleared before downloading because
                            // checkDownload or installUpdate calls onLoadEnd itself; leaving it
                            // would run onLoadEnd twice.
                            dialog.setOnDismissListener(null);
                            checkDownload(false, update.get("url").getAsString());
                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            onLoadEnd();
                        }
                    })
                    .show();
        } else {
            new MaterialDialog.Builder(context).title("发现新版本").theme(Theme.LIGHT)
                    .content(update.get("desc").getAsString())
                    .positiveText(R.string.update)
                    .negativeText(R.string.exit)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(final MaterialDialog dialog) {
                            checkDownload(true, update.get("url").getAsString());
                        }

                        @Override
                        public void onNegative(final MaterialDialog dialog) {
                            context.finish();
                        }
                    })
                    .cancelable(false).show();
        }
    }

    /**
     * Tracks one DownloadManager id per update URL in prefs. A finished download goes to install;
     * a failed, missing or unreadable one is reset and retried, which ends in a new enqueue. A
     * download still in progress, or one just enqueued, continues startup through onLoadEnd.
     */
    private void checkDownload(boolean force, String url) {
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);

        // The key uses the URL's hash, so a new update URL gets its own slot and never reuses an
        // older download.
        String key = "UpdateDmId_" + (url.hashCode());
        long downloadId = Prefs.with(context).getLong(key, -1L);

        if (downloadId != -1L) {
            DownloadManager.Query query = new DownloadManager.Query()
                    .setFilterById(downloadId);
            Cursor c = null;
            try {
                c = downloadManager.query(query);
                if (c != null && c.moveToFirst()) {
                    int status = c.getInt(c
                            .getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Only success and failure are handled; pending, running or paused states fall
                    // out of the try and reach onLoadEnd below, and the download carries on in the
                    // background.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        installUpdate(force,
                                c.getString(c
                                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)),
                                url);
                        return;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        // The failed entry is removed and the key reset to -1 before recursing, so
                        // the next call goes to the enqueue branch and the recursion stops.
                        downloadManager.remove(downloadId);
                        Prefs.with(context).save(key, -1L);
                        checkDownload(force, url);
                        return;
                    }
                } else {
                    Prefs.with(context).save(key, -1L);
                    checkDownload(force, url);
                    return;
                }
            } catch (Exception e) {
                Prefs.with(context).save(key, -1L);
                checkDownload(force, url);
                return;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } else {
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));
            // The request is hidden from the Downloads UI and gets the app name plus a suffix as
            // its title.
            request.setVisibleInDownloadsUi(false);
            request.setTitle(context.getString(com.ixsaza.chat.R.string.app_name) + "更新包");
            request.setMimeType("application/vnd.android");
            downloadId = downloadManager.enqueue(request);
            Prefs.with(context).save(key, downloadId);
        }
        onLoadEnd();
    }

    /**
     * getPackageArchiveInfo returns null for a file it cannot parse, so reading packageName
     * throws; the catch then treats the file as bad, clears the stored id and downloads again.
     */
    private void installUpdate(boolean force, String apkFile, String url) {
        Log.v("view", apkFile);
        try {
            PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(
                    apkFile, PackageManager.GET_ACTIVITIES);
            Log.w("view", "PackageInfo . PackageName:" + pi.packageName);
            // A forced update opens MainActivity before the installer; an optional one lets
            // startup finish through onLoadEnd first. In both cases the installer is launched and
            // this activity finished.
            if (force) {
                Intent mainIntent = new Intent(context, MainActivity.class); // 进入程序首页
                context.startActivity(mainIntent);
            } else {
                onLoadEnd();
            }
            Intent intent = new Intent();

            // 执行动作
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(apkFile);

            // 执行的数据类型
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
            context.finish();
        } catch (Exception e) {
            String key = "UpdateDmId_" + (url.hashCode());
            Prefs.with(context).save(key, -1L);
            checkDownload(force, url);
            Log.v("view", "e:" + e.getMessage());
        }
    }

    /**
     * Shows a non-cancellable dialog that either retries the whole sequence from start() or stops
     * ChatService and HeartService and closes the activity. While paused, only the flag is set and
     * onResume retries instead.
     */
    private void onLoginFail(String reason) {
        loginFail = true;
        if (!paused) {
            dialog = new MaterialDialog.Builder(context).title(R.string.alert).cancelable(false).theme(Theme.LIGHT)
                    .content(reason).positiveText(R.string.login).negativeText(R.string.exit)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            Intent chatIntent = new Intent(context, ChatService.class);
                            context.stopService(chatIntent);
                            Intent heartIntent = new Intent(context, HeartService.class);
                            context.stopService(heartIntent);
                            context.finish();
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            start();
                        }
                    })
                    .show();
        }
    }

    /**
     * On return to the foreground after a failure, any open failure dialog is closed and the
     * sequence restarts; dialog is null when the failure happened while paused, and that exception
     * is ignored.
     */
    public void onResume() {
        paused = false;
        if (loginFail) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            start();
        }
    }


    public void onPause() {
        paused = true;
    }


    /**
     * Consumer of the startup result: onTabData receives the tab JSON array text, and onCompleted
     * receives the ad bitmap (null unless loaded within maxTime), the ad link (possibly null) and
     * the display time in seconds.
     */
    public interface LoadingCallBack {
        void onCompleted(Bitmap bitmap, String url, int andr_start_time);

        void onTabData(String json);
    }
}

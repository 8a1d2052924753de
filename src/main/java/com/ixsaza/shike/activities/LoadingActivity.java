/*
 * Acts as a splash screen that resolves server addresses, logs the device in, optionally offers an
 * app update, and then opens MainActivity. init calls initUrlAndLogin, which gets the API base
 * URL, clock offset, chat server and splash image from a lookup endpoint in an online build, or
 * uses fixed local addresses otherwise, and then calls login. login posts device data, starts the
 * chat and upload services, stores settings from the response, and passes any update object to
 * updateLogic or else calls onLoadEnd. Failures go through onLoginFail, whose dialog reruns the
 * chain; the paused and loginFail flags let onResume rerun it when no dialog could be shown.
 */
package com.ixsaza.shike.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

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
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.MobileData;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.service.HeartService;
import com.ixsaza.shike.service.UploadService;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.util.Prefs;

import java.io.File;

public class LoadingActivity extends BaseActivity {

    /**
     * Set by login when the login request is sent; onLoadEnd measures the one-second minimum
     * display time from it.
     */
    private long time;
    private ImageView loading;
    /**
     * Holds a start timestamp in findViews and is overwritten with the elapsed milliseconds when
     * the splash image loads; it is only logged.
     */
    long imgLoadTime = 0;
    /**
     * True between onPause and onResume; while it is set, onLoginFail shows no dialog.
     */
    boolean paused = false;
    /**
     * Set when a login attempt fails and cleared at the start of each retry, so onResume knows to
     * retry.
     */
    boolean loginFail = false;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_loading;
    }

    @Override
    protected void findViews() {
        loading = (ImageView) findViewById(R.id.loading);
        imgLoadTime = System.currentTimeMillis();
        // The splash URL is the one saved by an earlier successful lookup, so a first launch has
        // none and the layout's own image stays.
        String andr_start = Prefs.with(context).getString("andr_start", null);
        if (andr_start != null) {
            ImageLoader.getInstance().loadImage(andr_start, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // Elapsed time is the completion time minus the stored start, e.g. a start at
                    // 1000 ms and a completion at 1350 ms give 350.
                    imgLoadTime = System.currentTimeMillis() - imgLoadTime;
                    Log.v("load", "imgLoadTime:" + imgLoadTime);
                    loading.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // A failure while paused left no dialog, and dialog stays null if every failure happened
        // while paused, so the dismiss is guarded before the retry.
        if (loginFail) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            initUrlAndLogin();
        }
    }


    @Override
    protected void init() {
        initUrlAndLogin();
    }

    private void initUrlAndLogin() {
        loginFail = false;
        // The app_online string resource chooses between lookup-based configuration and fixed
        // local addresses.
        boolean online = "true".equals(getResources().getString(R.string.app_online));
        if (online) {

            // Default chat endpoint, replaced below if the lookup response carries a "chat"
            // object.
            ChatService.HOST = "203.0.113.10";
            ChatService.PORT = 1699;

            JsonObject params = MobileData.with(LoadingActivity.this).getData();
            // The lookup host comes from the lookup.host system property or the default shown; the
            // device data must contain mid, imei and mac, or the Gson getters throw here.
            String url = "http://" + System.getProperty("lookup.host", "domain.example") + "/domain.php?mid=" + params.get("mid").getAsInt()
                    + "&appid=" + context.getString(R.string.app_id)
                    + "&chid=" + Oola.with(context).getChannelId()
                    + "&ver=" + Oola.with(context).getVersion()
                    + "&ctid=1"
                    + "&imei=" + params.get("imei").getAsString()
                    + "&mac=" + params.get("mac").getAsString();

            Log.v("view", url);
            Ion.with(context).load("GET", url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {

                    // Only a response with a "url" field counts as success; a null result from a
                    // request error, or one without url, goes to the failure dialog.
                    if (result != null && result.has("url")) {
                        Log.v("view", result.toString());
                        String url = result.get("url").getAsString() + "/api.php";
                        Oola.BASE_URL = url;
                        IxsazaAPI.YOUSHIKE_URL = url;
                        if (result.has("time")) {
                            // Offset is server seconds minus local seconds, e.g. server 1000 and
                            // local 990 give 10, which is both stored and set on Oola.
                            long time_diff = result.get("time").getAsLong() - System.currentTimeMillis() / 1000;
                            Prefs.with(context).save("TIME_DIFF", time_diff);
                            Oola.time_diff = time_diff;
                        }
                        // The chat and splash fields are optional; any exception from a missing or
                        // malformed field is swallowed so login still runs.
                        try {
                            if (result.has("chat")){
                                JsonObject chat = result.get("chat").getAsJsonObject();
                                IxsazaAPI.OFFLINE_FILE_URL_PREFIX=chat.get("url").getAsString();
                                ChatService.HOST = chat.get("ip").getAsString();
                                ChatService.PORT = chat.get("port").getAsInt();
                            }

                            String andr_start = result.get("andr_start").getAsString();
                            Prefs.with(context).save("andr_start", andr_start);
                            // Loads the new splash image with no listener so it is fetched ahead
                            // of the next launch, which reads the saved URL in findViews.
                            ImageLoader.getInstance().loadImage(andr_start, null);
                        } catch (Exception e1) {
                        }
                        login();

                    } else {
                        onLoginFail("登录异常,请检查网络,是否重新登录?");
                    }
                }
            });
        } else {
            // Offline build: fixed chat and API addresses, no clock offset and no splash update,
            // then login runs at once.
            ChatService.HOST = "192.168.1.196";
            ChatService.PORT = 1688;
            Oola.BASE_URL = "http://192.168.1.20/qingKe/app/api.php";
            IxsazaAPI.YOUSHIKE_URL = "http://192.168.1.20/qingKe/app/api.php";
            Tips.with(loading).text("线下包:" + Oola.BASE_URL).show();
            login();
        }
    }

    @Override
    protected void setListeners() {

    }

    MaterialDialog dialog;

    /**
     * Records the failure and, only while the screen is in the foreground, shows a non-cancelable
     * dialog offering a retry or exit.
     */
    private void onLoginFail(String msg) {
        loginFail = true;
        if (!paused) {
            dialog = new MaterialDialog.Builder(this)
                    .title(R.string.alert)
                    .cancelable(false)
                    .theme(Theme.LIGHT)
                    .content(msg)
                    .positiveText(R.string.login)
                    .negativeText(R.string.exit)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            // Exit closes this screen and stops the chat and heart services.
                            finish();
                            Intent chatIntent = new Intent(context, ChatService.class);
                            context.stopService(chatIntent);
                            Intent heartIntent = new Intent(context, HeartService.class);
                            context.stopService(heartIntent);
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // Retry reruns the full lookup and login, not just login.
                            initUrlAndLogin();
                        }
                    }).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed so the user cannot leave while loading; other keys keep their default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }


    }

    /**
     * Marks the app as logged in and opens MainActivity with this activity's launch extras copied
     * over as strings.
     */
    private void entryMainActivity() {
        getOolaApp().setLogin(true);
        Intent intent = new Intent(context, MainActivity.class);
        try {
            // getExtras can be null when launched without extras; the catch then leaves the main
            // screen with no extras, and any non-string extra arrives as its toString text.
            Bundle bundle = getIntent().getExtras();
            for (String key : bundle.keySet()) {
                Log.v("view", key + " " + bundle.get(key).toString());
                intent.putExtra(key, bundle.get(key).toString());
            }
        } catch (Exception e) {
        }
        startActivity(intent);
        finish();
    }

    private void installUpdate(boolean force, String apkFile) {
        // A forced update relaunches this loading screen behind the installer so the app goes
        // through loading again; an optional one continues to the main screen.
        if (force) {
            Intent intent = new Intent(LoadingActivity.this, LoadingActivity.class);
            startActivity(intent);
        } else {
            entryMainActivity();
        }
        // Opens the package installer on the downloaded file by its APK MIME type.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkFile)), "application/vnd.android.package-archive");
        startActivity(intent);
        finish();
    }

    /**
     * Reuses an earlier download of the same URL where possible: installs a finished one, restarts
     * a failed or vanished one, and enqueues a new one when none is stored.
     */
    private void checkDownload(boolean force, String url) {
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // Keyed by the URL's hash so each update URL keeps its own stored download id, with -1
        // meaning none.
        String key = "UpdateDmId_" + url.hashCode();
        long updateDmId = Prefs.with(context).getLong(key, -1L);
        if (updateDmId != -1L) {
            DownloadManager.Query query = new DownloadManager.Query()
                    .setFilterById(updateDmId);
            Cursor c = null;
            try {
                c = downloadManager.query(query);
                if (c != null && c.moveToFirst()) {
                    int status = c.getInt(c
                            .getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // A finished download is installed and the method returns early, since
                    // installUpdate already moves on from this screen.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        installUpdate(force, filename);
                        return;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        downloadManager.remove(updateDmId);
                        Prefs.with(context).save(key, -1L);
                        checkDownload(force, url);
                        return;
                    }

                } else {

                    // No row means the stored id no longer exists in the download manager, so it
                    // is reset and a fresh download is enqueued.
                    Prefs.with(context).save(key, -1L);
                    checkDownload(force, url);
                    return;
                }
            } catch (Exception e) {
                // Query errors are handled the same way, by resetting the id and enqueuing again.
                Prefs.with(context).save(key, -1L);
                checkDownload(force, url);
                return;
            } finally {
                // The cursor is closed on every path, including the early returns above.
                if (c != null) {
                    c.close();
                }
            }
        } else {
            // The new download is hidden from the Downloads UI, and its id is saved so the next
            // check finds it.
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));
            request.setVisibleInDownloadsUi(false);
            request.setTitle(getString(com.ixsaza.chat.R.string.app_name) + "更新包");
            request.setMimeType("application/vnd.android");
            long id = downloadManager.enqueue(request);
            Prefs.with(context).save(key, id);
        }

        // Pending or running downloads and new enqueues reach here; an optional update carries on
        // to the main screen, while a forced one keeps the user on this screen.
        if (!force) {
            onLoadEnd();
        }
    }

    /**
     * Type 1 is an optional update that can be skipped; any other type is forced and offers only
     * update or exit.
     */
    private void updateLogic(final JsonObject update) {
        if (update.get("type").getAsInt() == 1) {
            new MaterialDialog.Builder(context).title("发现新版本"
            ).theme(Theme.LIGHT).content(update.get("desc").getAsString())
                    .positiveText(R.string.update)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // The dismiss listener is cleared first because checkDownload calls
                            // onLoadEnd itself; cancel or dismiss without updating still reaches
                            // onLoadEnd through the listener.
                            dialog.setOnDismissListener(null);
                            checkDownload(false, update.get("url").getAsString());
                        }
                    }).dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onLoadEnd();
                }
            }).show();
        } else {
            new MaterialDialog.Builder(context).title("发现新版本").theme(Theme.LIGHT).content
                    (update.get("desc").getAsString())
                    .positiveText(R.string.update)
                    .negativeText(R.string.exit)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Forced path: the screen stays up unless the download has already
                            // finished, in which case installUpdate runs.
                            checkDownload(true, update.get("url").getAsString());
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            finish();
                        }
                    }).cancelable(false).show();
        }
    }


    private void onLoadEnd() {
        // Keeps the splash up at least one second after login began, e.g. finishing 300 ms in
        // waits 700 ms, and finishing 1500 ms in gives -500, clamped to 0.
        long delay = 1000 - (System.currentTimeMillis() - time);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                entryMainActivity();
            }
        }, Math.max(delay, 0));
    }


    private void login() {
        time = System.currentTimeMillis();
        // Sends the device data JSON to the device-login call; a code of 1 means success, and any
        // other code or an error leads to onLoginFail.
        Oola.with(LoadingActivity.this).post(M.devLogin, MobileData.with(LoadingActivity
                .this).getData().toString(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                if (code == 1) {
                    try {
                        Prefs.with(context).save(Oola.SEN_KEY, 0);
                        JsonObject body = result.get("body").getAsJsonObject();
                        if (body.has("cusdid")){
                            String cusdid = body.get("cusdid").getAsString();

                            Prefs.with(LoadingActivity.this).putCusdid(cusdid);
                        }


                        // mid arrives as a string and is parsed to an int; a missing mid, icon or
                        // nick or a non-numeric mid throws into the catch below and shows the
                        // failure dialog.
                        ChatService.startChatService(context, Integer
                                        .parseInt(body.get("mid").getAsString()),

                                body.get("icon").getAsString(),
                                body.get("nick").getAsString(), ChatService.ACTION_START);
                        startService(new Intent(context, UploadService.class));

                        if (body.has("areat")) {
                            // The value is stored in milliseconds, e.g. 60 becomes 60000.
                            Prefs.with(context).save("areat", body.get("areat")
                                    .getAsLong() * 1000);
                        }
                        if (body.has("ff")) {
                            // ff is saved only when it is a JSON object; any other value is
                            // ignored.
                            try {
                                Prefs.with(context).save("FF", body.get("ff")
                                        .getAsJsonObject());
                            } catch (Exception e) {
                            }
                        }

                        // tab and tabJson are read from the top-level result, not from body, and
                        // tabJson is saved as raw JSON text only when tab equals 1.
                        if (result.has("tab") && result.get("tab").getAsInt() == 1) {

                            Prefs.with(context).save("tabJson", result.get("tabJson").toString());
                        }
                        if (body.has("update")) {
                            JsonObject update = body.get("update")
                                    .getAsJsonObject();
                            updateLogic(update);
                        } else {
                            onLoadEnd();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onLoginFail("登录异常,请检查网络,是否重新登录?");
                    }
                } else {
                    // A non-success code shows the server's own msg text, so the response must
                    // contain msg.
                    onLoginFail(result.get("msg").getAsString());
                }

            }

            @Override
            public void onError(@Nullable Exception e) {
                // Transport errors show the generic network-error prompt with the retry option.
                onLoginFail("登录异常,请检查网络,是否重新登录?");
            }
        });
    }
}

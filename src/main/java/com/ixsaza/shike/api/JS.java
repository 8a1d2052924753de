/*
 * Exposes native Android features to pages in an embedded WebView under the script name "JS":
 * dialogs and toasts, sharing, image and video viewers, chat, payments, QR scanning, app downloads
 * and installs, and blacklist edits. Bridge methods are called on a WebView background thread, so
 * most of them post their work to the WebView or the activity's UI thread before touching views or
 * the fragment. Results go back to the page by loading "javascript:" URLs that call a page
 * function by name. A greenDAO database is opened once in the constructor and backs both the
 * download-task records and the blacklist. Download tasks are queued with the system
 * DownloadManager, and the returned id is stored in the task row so later calls can look up
 * progress.
 */
package com.ixsaza.shike.api;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixsaza.chat.ChatActivity;
import com.ixsaza.chat.ChatService;
import com.ixsaza.greendao.model.BlackMe;
import com.ixsaza.greendao.model.BlackMeDao;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.greendao.model.TaskBean;
import com.ixsaza.greendao.model.TaskBeanDao;
import com.ixsaza.model.User;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.BaseActivity;
import com.ixsaza.shike.activities.BindWechatActivity;
import com.ixsaza.shike.activities.GoodsDetailActivity;
import com.ixsaza.shike.activities.ImageActivity;
import com.ixsaza.shike.activities.QrcodeActivity;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.event.AjaxRefreshEvent;
import com.ixsaza.shike.fragments.WebViewFragment;
import com.ixsaza.shike.service.HeartService;
import com.ixsaza.shike.utils.ShareUtil;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.shike.views.CommentDialog;
import com.ixsaza.shike.views.LoadingDialog;
import com.ixsaza.shike.views.ModalUtils;
import com.ixsaza.shike.views.ShareDialog;
import com.ixsaza.shike.views.TextDialog;
import com.ixsaza.shike.views.TipsDialogBuilder;
import com.ixsaza.util.Prefs;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.lasque.tusdk.core.utils.hardware.CameraHelper;

public class JS {

    /**
     * Used as the log tag for several bridge calls, and matches the script name the bridge is
     * exposed under in the page.
     */
    public static final String NAME = "JS";
    /**
     * Kinds of dialog the page can ask showDialog for; any other value shows nothing, because the
     * switch has no default branch.
     */
    public static final int TYPE_DIALOG = 0;
    public static final int TYPE_LOADING = 1;
    public static final int TYPE_TOAST = 2;
    public static final int TYPE_TIPS = 3;
    public static final int TYPE_INVITE = 4;
    public static final int TYPE_INVITE_CODE = 5;
    /**
     * Same as TYPE_LOADING except the loading dialog always ignores the cancelable flag and cannot
     * be dismissed by the user.
     */
    public static final int TYPE_LOADING_DISCANCEL = -1;
    /**
     * Asks the user to bind WeChat, and opens the binding screen on confirm.
     */
    public static final int TYPE_INVITE_WECHAT = 100;
    /**
     * Owns the WebView; almost every bridge call either delegates to it or calls back into the
     * page through its WebView.
     */
    private WebViewFragment fragment;
    private BaseActivity context;
    /**
     * Created lazily by sendFreeTask and reused afterwards, so the page always gets the same
     * dialog instance.
     */
    private TextDialog mTextDialog;

    /**
     * System download service, fetched once in the constructor and used by downloadTask and
     * getBytesAndStatus.
     */
    private DownloadManager downloadManager;
    /**
     * Set to true by getTaskTime after it has answered the page; the public getter and setter let
     * other code read and clear it.
     */
    private boolean needUpdateTaskTime = false;


    /**
     * Construction needs a live activity for the system service and opens the writable database
     * immediately, so the DAO helpers work from the first bridge call.
     */
    public JS(BaseActivity activity, WebViewFragment fragment) {
        this.context = activity;
        this.fragment = fragment;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        setupDatabase();
    }

    /**
     * Holds only the loading dialogs from showDialog; the dialogs built for the other types are
     * not stored here, so dismissDialog cannot close them.
     */
    private Dialog dialog;

    /**
     * One-argument form for pages that want the plain confirmation dialog.
     */
    @JavascriptInterface
    public void showDialog(String msg) {
        showDialog(msg, TYPE_DIALOG);
    }

    /**
     * Dialogs need the UI thread, so the whole body runs through runOnUiThread; any exception
     * while building a dialog is swallowed and nothing is shown.
     */
    @JavascriptInterface
    public void showDialog(final String msg, final int type) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Closes a pending loading dialog first, so a result message replaces the
                    // spinner instead of stacking on top of it.
                    dismissDialog();

                    switch (type) {
                        // Plain notice with one confirm button; it honours the shared cancelable
                        // flag and is not kept in the dialog field.
                        case TYPE_DIALOG:
                            new MaterialDialog.Builder(context)
                                    .theme(Theme.LIGHT)
                                    .title("提示")
                                    .content(msg)
                                    .cancelable(cancelable)
                                    .positiveText("确定")
                                    .show();
                            break;
                        // Only this case and TYPE_LOADING_DISCANCEL assign the dialog field, which
                        // lets a later dismissDialog call from the page close the spinner.
                        case TYPE_LOADING:
                            dialog = new LoadingDialog.Builder(context)
                                    .cancelable(cancelable)
                                    .content(msg)
                                    .show();
                            break;
                        // With cancelable forced to false, the spinner stays until the page calls
                        // dismissDialog or another showDialog call replaces it.
                        case TYPE_LOADING_DISCANCEL:
                            dialog = new LoadingDialog.Builder(context)
                                    .cancelable(false)
                                    .content(msg)
                                    .show();
                            break;
                        // Toast-like tip anchored to the WebView; no dialog is created.
                        case TYPE_TOAST:
                            Tips.with(fragment.getWebView()).text(msg).show();
                            break;
                        case TYPE_TIPS:
                            new TipsDialogBuilder(context)
                                    .content(msg)
                                    .negativeText(context.getString(R.string.i_see))
                                    .show();
                            break;
                        // Tips dialog with a second button that opens the invite page in a new
                        // WebViewActivity, with a back button enabled.
                        case TYPE_INVITE:
                            new TipsDialogBuilder(context)
                                    .content(msg)
                                    .negativeText(context.getString(R.string.i_see))
                                    .positiveText("邀请好友赚取更多")
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // Builds the activity's JSON argument with url, title
                                            // and back keys; the url comes from Oola for the
                                            // invite endpoint.
                                            WebViewActivity.open(context, JsonStr.on()
                                                    .add("url", Oola.with(context).genUrl(M.htInvite))
                                                    .add("title", "邀请好友")
                                                    .add("back", true)
                                                    .str());
                                        }
                                    })
                                    .show();
                            break;
                        // The positive button hands control back to the page by calling its
                        // onBuyClick function; the negative button only closes the dialog.
                        case TYPE_INVITE_CODE:
                            new MaterialDialog.Builder(context)
                                    .theme(Theme.LIGHT)
                                    .title("提示")
                                    .content(msg)
                                    .positiveText("直接购买")
                                    .negativeText("我要输入")
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // Runs on the UI thread inside the button callback,
                                            // which loadUrl on the WebView requires.
                                            fragment.getWebView().loadUrl("javascript:onBuyClick();");
                                            super.onPositive(dialog);
                                        }
                                    })
                                    .show();
                            break;
                        // Only the positive button does anything here; it starts the binding
                        // activity and then lets the default handler close the dialog.
                        case TYPE_INVITE_WECHAT:
                            new MaterialDialog.Builder(context)
                                    .theme(Theme.LIGHT)
                                    .title("提示")
                                    .content(msg)
                                    .positiveText("绑定微信")
                                    .negativeText("取消")
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            context.startActivity(new Intent(context, BindWechatActivity.class));
                                            super.onPositive(dialog);
                                        }
                                    })
                                    .show();
                            break;
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Read by code outside this class; within this class getTaskTime is what sets the flag to
     * true.
     */
    public boolean isNeedUpdateTaskTime() {
        return needUpdateTaskTime;
    }

    /**
     * 设置需要更新做任务时间
     */
    public void setNeedUpdateTaskTime(boolean needUpdateTaskTime) {
        this.needUpdateTaskTime = needUpdateTaskTime;
    }

    /**
     * Can run on the bridge thread when called from the page, or on the UI thread when called from
     * showDialog; it does nothing if no loading dialog has been shown yet.
     */
    @JavascriptInterface
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            Log.v("view", "dismissDialog");
        }
    }

    /**
     * Forwards the pull-to-refresh mode to the fragment on the UI thread; the meaning of the mode
     * values is defined by the fragment.
     */
    @JavascriptInterface
    public void setWebPullMode(final int mode) {
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                fragment.setWebPullMode(mode);
            }
        });
    }

    /**
     * Lets the page report that its pull gesture has finished, so the fragment can end the refresh
     * animation.
     */
    @JavascriptInterface
    public void onWebPullEnd(final int value) {
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                fragment.onWebPullEnd(value);
            }
        });
    }

    /**
     * Read by the TYPE_DIALOG and TYPE_LOADING cases; this class never assigns it, so it stays
     * true unless other code in the package changes it.
     */
    boolean cancelable = true;

    /**
     * Exceptions from closing are swallowed, so a page calling this twice while the fragment is
     * already closing does not crash the app.
     */
    @JavascriptInterface
    public void closeWindow() {
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    fragment.closeWindow();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * The data string is passed to the fragment unparsed; its format belongs to setNavigationMode.
     */
    @JavascriptInterface
    public void setNavigationMode(final String data) {
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                fragment.setNavigationMode(data);
            }
        });
    }

    @JavascriptInterface
    public void log(String msg) {
        Log.v("js", msg);

    }

    /**
     * Expects a JSON object with title, content, imgUrl, url, callback and an ext object. Gson
     * returns null for a missing key, so any absent field causes an exception, which is swallowed,
     * and no share dialog appears.
     */
    @JavascriptInterface
    public void share(String data) {
        try {
            Log.d(NAME, "share:" + data);
            JsonObject json = JsonStr.from(data);
            share(json.get("title").getAsString(),
                    json.get("content").getAsString(),
                    json.get("imgUrl").getAsString(),
                    json.get("url").getAsString(),
                    json.get("callback").getAsString(),
                    json.get("ext").getAsJsonObject());
        } catch (Exception ignored) {
        }
    }

    /**
     * @param js   回调的js方法名
     * @param sta  0：分享失败1：成功
     * @param type 3：QQ好友4：QQ空间
     * @param ext  分享的附加属性
     */
    public void shareCallback(final String js, final int sta, final int type, final JsonObject ext) {
        // Posted to the WebView because the share listeners may call back off the UI thread. The
        // page function named by js receives one string argument holding sta, type and ext; for
        // example a QZone success gives sta 1, type 4.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                String data = JsonStr.on()
                        .add("sta", sta)
                        .add("type", type)
                        .add("ext", ext)
                        .str();
                // The JSON text is wrapped in single quotes and is not escaped, so the page
                // receives it as a plain string that it must parse itself.
                fragment.getWebView().loadUrl("javascript:" + js + "('" + data + "');");
            }
        });
    }

    /**
     * Fallback share text: the WebView's content description cut to at most 50 characters, or an
     * empty string if it is null or reading it fails.
     */
    private String getContentDescription() {
        String description = "";
        try {
            description = fragment.getWebView().getContentDescription().toString();
            // For example, a 120-character description becomes its first 50 characters; shorter
            // ones pass through unchanged.
            if (description.length() > 50) {
                description = description.substring(0, 50);
            }
        } catch (Exception ignored) {
        }
        return description;
    }

    /**
     * @param title    分享的标题
     * @param content  分享的内容
     * @param imgUrl   分享的图片
     * @param url      分享的链接
     * @param callback 分享的回调
     * @param ext      分享的附加属性
     *                 {'cid':'23','pid':'23','payinfo':'5香烟','sid':'1'}
     */
    @JavascriptInterface
    public void share(final String title, final String content, final String imgUrl, final String url, final String callback, final JsonObject ext) {
        // Flow: show the share picker; on a pick, fill missing fields, load the image, save ext
        // and callback to Prefs, then dispatch to the chosen target. onShareStart is called at the
        // pick, and each path either calls onShareEnd itself or leaves it to the delayed call in
        // timeToCallbackShareEnd.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                // The dialog is stored in a field so the item listener can close it; a new dialog
                // is built on every share call.
                mShareDialog = new ShareDialog(context, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // The picker closes and the fragment enters its sharing state before the
                        // image fetch starts, so the page sees the state change even while the
                        // image is still loading.
                        mShareDialog.dismiss();
                        fragment.onShareStart();
                        final String titleForShare, contentForShare, imageForShare, shareUrl;

                        // An empty title falls back to the page title from the WebView, and empty
                        // content falls back to the trimmed content description.
                        if (TextUtils.isEmpty(title)) {
                            titleForShare = fragment.getWebView().getTitle();
                        } else {
                            titleForShare = title;
                        }

                        if (TextUtils.isEmpty(content)) {
                            contentForShare = getContentDescription();
                        } else {
                            contentForShare = content;
                        }

                        // Empty image and link values are normalised to empty strings. ImageLoader
                        // is still asked to load an empty URI, and whether that ends in
                        // onLoadingComplete or onLoadingFailed decides if the share goes ahead.
                        if (TextUtils.isEmpty(imgUrl)) {
                            imageForShare = "";
                        } else {
                            imageForShare = imgUrl;
                        }

                        if (TextUtils.isEmpty(url)) {
                            shareUrl = "";
                        } else {
                            shareUrl = url;
                        }
                        // The bitmap is needed only for the WeChat targets, which take image data;
                        // the QQ targets get the image URL. Every target waits for the load to
                        // finish, though.
                        ImageLoader.getInstance().loadImage(imageForShare, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                Tips.with(fragment.getWebView()).text("分享信息获取失败,请检查网络").show();
                                fragment.onShareEnd();
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                // Saves ext and the callback name in preferences before leaving
                                // the app, likely so code that handles the WeChat result can
                                // report back to the page later; the QQ paths also use these
                                // values directly through shareCallback.
                                Prefs.with(context).save("share_ext", ext);
                                Prefs.with(context).save("shareCallback", callback);

                                // Positions come from ShareDialog's constants. For QQ and QZone
                                // the result reaches the page through shareCallback with type 3 or
                                // 4; for WeChat only share_type 1 (friend) or 2 (moment) is saved
                                // here.
                                switch (position) {
                                    case ShareDialog.POSITION_QQ:
                                        ShareUtil.shareToQQ(context, titleForShare, contentForShare, imageForShare, shareUrl, new IUiListener() {
                                            @Override
                                            public void onComplete(Object response) {
                                                Tips.with(fragment.getWebView()).text(context.getString(com.ixsaza.chat.R.string.share_success)).show();
                                                Log.v("view", response.toString());
                                                shareCallback(callback, 1, 3, ext);
                                            }

                                            @Override
                                            public void onError(UiError uiError) {
                                                Tips.with(fragment.getWebView()).text(context.getString(R.string.share_error, uiError.errorCode)).show();
                                                shareCallback(callback, 0, 3, ext);
                                                fragment.onShareEnd();
                                            }

                                            @Override
                                            public void onCancel() {
                                            }
                                        });
                                        // The QQ listener ends the share state only on error, and
                                        // onCancel does nothing, so this delayed call is what
                                        // clears the state after a success or a cancel.
                                        timeToCallbackShareEnd();
                                        break;
                                    case ShareDialog.POSITION_QZONE:
                                        ShareUtil.shareToQzone(context, titleForShare, contentForShare, imageForShare, shareUrl, new IUiListener() {
                                            @Override
                                            public void onComplete(Object response) {
                                                Tips.with(fragment.getWebView()).text(context.getString(com.ixsaza.chat.R.string.share_success)).show();
                                                Log.v("view", response.toString());
                                                shareCallback(callback, 1, 4, ext);
                                            }

                                            @Override
                                            public void onError(UiError uiError) {
                                                Tips.with(fragment.getWebView()).text(context.getString(R.string.share_error, uiError.errorCode)).show();
                                                shareCallback(callback, 0, 4, ext);
                                                fragment.onShareEnd();
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                        timeToCallbackShareEnd();
                                        break;
                                    case ShareDialog.POSITION_WECHAT:
                                        // Both WeChat targets first check that the app is
                                        // installed and supports the API; if either check fails,
                                        // the user sees a tip and the share state ends.
                                        if (checkWechat()) {
                                            ShareUtil.shareToWechat(context, titleForShare, contentForShare, bitmap, shareUrl, 0);
                                            // The scene argument 0 or 1 is passed to ShareUtil,
                                            // and the matching share_type 1 or 2 is saved so the
                                            // result handler can tell friend from moment.
                                            Prefs.with(context).save("share_type", 1);
                                        }
                                        break;
                                    case ShareDialog.POSITION_WECHAT_MOMENT:
                                        if (checkWechat()) {
                                            ShareUtil.shareToWechat(context, titleForShare, contentForShare, bitmap, shareUrl, 1);
                                            Prefs.with(context).save("share_type", 2);
                                        }
                                        break;
                                }
                            }

                            // Ends the share state on every failed check, since no share will
                            // start that could end it later.
                            private boolean checkWechat() {
                                if (!ShareUtil.getWxApi().isWXAppInstalled()) {
                                    Tips.with(fragment.getWebView()).text("请安装微信！").show();
                                    fragment.onShareEnd();
                                    return false;
                                }
                                if (!ShareUtil.getWxApi().isWXAppSupportAPI()) {
                                    Tips.with(fragment.getWebView()).text("请升级微信，当前版本不支持！").show();
                                    fragment.onShareEnd();
                                    return false;
                                }
                                return true;
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }

                            /**
                             * 5秒钟后结束分享状态
                             */
                            private void timeToCallbackShareEnd() {
                                // Runs on the WebView's handler after 5000 ms, whatever the
                                // outcome of the share by then; onShareEnd may already have been
                                // called on error, so the fragment can see it twice.
                                fragment.getWebView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        fragment.onShareEnd();
                                    }
                                }, 5 * 1000);
                            }
                        });
                    }
                });
                mShareDialog.show();
            }
        });
    }

    @JavascriptInterface
    public void showImg(final String imgUrl) {

        // Accepts either a JSON object or a bare URL: any parse or field error falls through to
        // the catch branch, which shows the whole string as a single image.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v("view", "showImg:" + imgUrl);
                    // Example: {"imgs":[{"url":"a"},{"url":"b"}],"default":1} gives urls ["a","b"]
                    // and opens at position 1. Without "default" no position extra is set, so
                    // ImageActivity uses its own default.
                    JsonObject json = JsonStr.from(imgUrl);

                    JsonArray imgs = json.get("imgs").getAsJsonArray();
                    String[] urls = new String[imgs.size()];
                    for (int i = 0; i < imgs.size(); i++) {
                        urls[i] = imgs.get(i).getAsJsonObject().get("url").getAsString();
                    }
                    Intent intent = new Intent(context, ImageActivity.class);
                    intent.putExtra("urls", urls);
                    if (json.has("default")) {
                        intent.putExtra("position", json.get("default").getAsInt());
                    }
                    context.startActivity(intent);
                } catch (Exception e) {
                    // Fallback for a plain URL string: one image at position 0.
                    Intent intent = new Intent(context, ImageActivity.class);
                    intent.putExtra("urls", new String[]{imgUrl});
                    intent.putExtra("position", 0);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Created on first use and kept, so later comments reuse the same dialog bound to this
     * WebView.
     */
    CommentDialog commentDialog = null;


    /**
     * @param json 参数为字符串：
     *             <p>
     *             mid 评论人的mid
     *             name 评论人的nickname
     *             icon 评论人的icon
     *             title 评论内容
     *             time 评论时间
     */
    @JavascriptInterface
    public void sendComment(final String json) {

        // The JSON is handed unparsed to CommentDialog.show, and any error from creating or
        // showing the dialog is swallowed.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (commentDialog == null) {
                        commentDialog = new CommentDialog(context, fragment.getWebView());
                    }
                    commentDialog.show(json);
                } catch (Exception ignored) {
                }
            }
        });
    }


    private ShareDialog mShareDialog;
    private DaoMaster daoMaster;
    private SQLiteDatabase db;

    /**
     * Launches an installed app by the package in "pkg" and returns 1 to the page; if the package
     * has no launch intent or the JSON is bad, the thrown exception shows a "not installed" tip
     * and returns 0. This call runs on the bridge thread.
     */
    @JavascriptInterface
    public int play(String json) {
        try {
            Log.v("view", "play " + json);
            JsonObject app = JsonStr.from(json);
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(app.get("pkg").getAsString());
            // The launch report with tp 3 and the task's fid is sent only after startActivity
            // succeeds, and its response is ignored because the listener is null.
            context.startActivity(intent);
            //APP启动上报
            Oola.with(context).post(M.appReport,
                    JsonStr.on().add("tp", 3)
                            .add("fid", app.get("fid").getAsString())
                            .str(), null);
        } catch (Exception e) {
            Tips.with(fragment.getWebView()).text("未安装该应用").show();
            return 0;
        }
        return 1;
    }

    /**
     * Drives one app task through its states: not tracked, then download; downloaded and
     * installed, then launch; downloaded but not installed, then install from the file or download
     * again; still running, then a tip. It returns 0 only when a finished download has no stored
     * filename, and 1 otherwise, even after a caught exception.
     */
    @JavascriptInterface
    public int monitorTask(String json) {
        try {
            Log.v("view", "monitorTask " + json);
            JsonObject task = JsonStr.from(json);
            // Tasks are keyed by package name, so calling again for the same app resumes the
            // existing row instead of adding a new one.
            TaskBean taskBean = TaskBean.queryByPackageName(getTaskBeanDao(), task.get("pkg").getAsString());

            // A new task is queued before insertion so the stored row already carries the
            // DownloadManager id that later calls query.
            if (taskBean == null) {
                Log.v("view", "downloadTask");
                taskBean = new TaskBean(task);
                downloadTask(taskBean);
                getTaskBeanDao().insert(taskBean);
                Tips.with(fragment.getWebView()).text(taskBean.getName() + taskBean.getStatusStr()).show();
            } else {
                Log.v("view", "DmID:" + taskBean.getDmId());
                // status[2] is 0 when the download id no longer matches any row, for example after
                // the user clears the download, since getBytesAndStatus keeps its default in that
                // case.
                int[] status = getBytesAndStatus(taskBean.getDmId());
                // Installed state is checked on the device rather than stored, so an app the user
                // uninstalled goes back to the install branch.
                if (status[2] == DownloadManager.STATUS_SUCCESSFUL) {
                    if (isAppInstalled(taskBean.getPkg())) {
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(taskBean.getPkg());
                        context.startActivity(intent);

                        Log.v("view", "startActivity:" + taskBean.getDmId());
                    } else {
                        /**
                         * 没有安装
                         */
                        if (TextUtils.isEmpty(taskBean.getLocal_filename())) {
                            // With no local filename there is nothing to install, so the row is
                            // deleted and the next call starts a fresh download.
                            Tips.with(fragment.getWebView()).text("出错啦,请重试.").show();
                            getTaskBeanDao().delete(taskBean);
                            Log.v("view", "getLocal_filename:" + taskBean.getLocal_filename());
                            return 0;
                        }
                        // The stored filename is set elsewhere; if the file was deleted after the
                        // download, a new download is queued and its id is saved over the old one.
                        if (new File(taskBean.getLocal_filename()).exists()) {
                            Tools.installApkFromPath(context, taskBean.getLocal_filename());
                            Log.v("view", "installApkFromPath:" + taskBean.getLocal_filename());
                        } else {
                            downloadTask(taskBean);
                            getTaskBeanDao().update(taskBean);
                            Log.v("view", "update:" + taskBean.getDmId());
                        }
                    }
                } else {
                    // A failed download or a missing entry (status 0) is queued again; pending,
                    // running or paused downloads are left alone, and the user only sees the
                    // downloading tip.
                    if (status[2] == DownloadManager.STATUS_FAILED || status[2] == 0) {
                        downloadTask(taskBean);
                        getTaskBeanDao().update(taskBean);
                    }
                    Tips.with(fragment.getWebView()).text(taskBean.getName() + "正在下载").show();
                }
            }
            // The heart service is started after every path that does not return early, including
            // the launch and install paths, because the whole try block runs before it.
            Intent heartService = new Intent(context, HeartService.class);
            context.startService(heartService);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("view", "e:" + e.getMessage());
        }
        return 1;
    }

    /**
     * Uses a package lookup as the test: a NameNotFoundException means not installed. Only that
     * exception is caught, so any other failure reaches the caller's catch.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Queues the file at the task's URL under the task's name and writes the new id into the bean;
     * callers must then insert or update the bean, or the id is lost.
     */
    private void downloadTask(TaskBean bean) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(bean.getUrl()));
        request.setTitle(bean.getName());
        request.setMimeType("application/vnd.android");
        // enqueue only queues the download and returns at once; progress is read later through
        // getBytesAndStatus.
        long id = downloadManager.enqueue(request);
        bean.setDmId(id);
    }

    /**
     * Returns {bytes downloaded, total bytes, status}. The defaults -1, -1 and 0 are kept when no
     * row matches; real DownloadManager status values are all non-zero, so 0 clearly means not
     * found.
     */
    public int[] getBytesAndStatus(long downloadId) {
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // The status column is read with getColumnIndex, unlike the byte columns, which
                // use getColumnIndexOrThrow.
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }

    /**
     * The database lookup runs on the bridge thread; only the callback to the page is posted. If
     * no task has this fid, the page gets no answer.
     */
    @JavascriptInterface
    public void limitTime(String sid) {
        final TaskBean taskBean = TaskBean.queryByFid(getTaskBeanDao(), sid);
        if (taskBean != null) {
            fragment.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    // keepTime is sent as a single-quoted string argument to the page's
                    // onEndLimitTime.
                    fragment.getWebView().loadUrl("javascript:onEndLimitTime('" + taskBean.getKeepTime() + "');");
                }
            });
        }
    }

    @JavascriptInterface
    public void copy(String content) {
        Utils.copy(context, content);
    }

    /**
     * The free-task dialog is created once, bound to this WebView, and reused on later calls.
     */
    @JavascriptInterface
    public void sendFreeTask() {

        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                if (mTextDialog == null) {
                    mTextDialog = new TextDialog(context, fragment.getWebView());
                }
                mTextDialog.show();
            }
        });
    }


    /**
     * 获取任务在当前webview检查时间
     *
     * @param json
     */
    @JavascriptInterface
    public void getTaskTime(final String json) {
        Log.v("view", "getTaskTime:" + json);
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject task = JsonStr.from(json);
                    // Unlike limitTime, the lookup here is by package name, and it runs on the UI
                    // thread inside the posted runnable.
                    TaskBean taskBean = TaskBean.queryByPackageName(getTaskBeanDao(), task.get("pkg").getAsString());
                    if (taskBean != null) {
                        fragment.getWebView().loadUrl("javascript:onTaskTimeUpdate('" + taskBean.getKeepTime() + "');");
                    } else {
                        // Falls back to the page-supplied "ptime" when the app has no task record;
                        // if that key is missing too, the exception is swallowed and no callback
                        // runs.
                        fragment.getWebView().loadUrl("javascript:onTaskTimeUpdate('" + task.get("ptime").getAsString() + "');");
                    }
                    // Set only after the page has been answered, so the flag is not raised when
                    // parsing fails.
                    needUpdateTaskTime = true;
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * 滑动到指定位置
     *
     * @param position
     */
    @JavascriptInterface
    public void scroll(final int position) {
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                fragment.scroll(position);
            }
        });
    }

    /**
     * 用户信息失效js调用
     *
     * @param resultJson
     */
    @JavascriptInterface
    public void userInvalid(final String resultJson) {
        // Passes the server's failure JSON to Oola.handleResult on the UI thread; on code 1 the
        // page reloads with fresh credentials, and on error a dialog that cannot be dismissed
        // offers a reload.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                Oola.with(context).handleResult("", "", "", "", null, JsonStr.from(resultJson), new OolaResultListner() {
                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        if (code == 1) {
                            String url = fragment.getWebView().getUrl();
                            // Rewrites only the value of skey, up to the next "&". For example,
                            // "...?skey=old&mid=5" becomes "...?skey=" followed by Oola.skey and
                            // then "&mid=5"; mid is then rewritten the same way with Oola.mid.
                            if (url.contains("skey=")) {
                                Pattern pattern = Pattern.compile("skey=([^&]*)");
                                Matcher matcher = pattern.matcher(url);
                                if (matcher.find()) {
                                    // matcher.start(1) and end(1) bound the captured value, so the
                                    // key name and any following parameters stay in place.
                                    url = url.substring(0, matcher.start(1)) + Oola.skey + url.substring(matcher.end(1));
                                }
                            }
                            if (url.contains("mid=")) {
                                Pattern pattern = Pattern.compile("mid=([^&]*)");
                                Matcher matcher = pattern.matcher(url);
                                if (matcher.find()) {
                                    url = url.substring(0, matcher.start(1)) + Oola.mid + url.substring(matcher.end(1));
                                }
                            }
                            // History is cleared before the reload, so Back cannot return to pages
                            // built with the old credentials.
                            fragment.getWebView().clearHistory();
                            fragment.getWebView().loadUrl(url);
                        }
                    }

                    @Override
                    public void onError(@Nullable Exception e) {
                        // Retry reloads the current URL as it stands, without rewriting
                        // credentials; the dialog cannot be dismissed in any other way.
                        new MaterialDialog.Builder(context)
                                .theme(Theme.LIGHT)
                                .title("提示")
                                .content("连接异常，请稍后重试。")
                                .positiveText("重试")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        fragment.getWebView().reload();
                                    }
                                })
                                .cancelable(false)
                                .show();
                    }
                });
            }
        });
    }

    /**
     * 让某个页面更新
     *
     * @param action
     */
    @JavascriptInterface
    public void refresh(final String action) {
        // Posts the raw action string on the default EventBus, so only subscribers that take a
        // String receive it.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(action);
            }
        });

    }

    /**
     * 定点刷新
     *
     * @param json
     */
    @JavascriptInterface
    public void ajaxRefresh(final String json) {
        // Wraps the JSON in an AjaxRefreshEvent, so subscribers can tell it apart from the plain
        // strings sent by refresh.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new AjaxRefreshEvent(json));
            }
        });
    }

    @JavascriptInterface
    public void showLotteryTitle(final String data) {
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // optString and optInt return "" and 0 for missing keys, so partial data still
                    // reaches the fragment; only JSON that does not parse is logged and dropped.
                    JSONObject object = new JSONObject(data);
                    fragment.showLotteryTitle(object.optString("nowDay"), object.optInt("startDay"), object.optInt("endDay"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 聊天
     *
     * @param json
     */
    @JavascriptInterface
    public void chat(final String json) {
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Needs mid as an integer plus nickname and icon; a missing field throws and
                    // no chat opens.
                    JsonObject user = JsonStr.from(json);
                    User u = new User();
                    u.setId(user.get("mid").getAsInt());
                    u.setNickname(user.get("nickname").getAsString());
                    u.setAvatar(user.get("icon").getAsString());
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("user", u);
                    context.startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });
    }

    @JavascriptInterface
    public void showProduct(final String json) {
        // Runs on the bridge thread without posting, since it only starts an activity; a missing
        // or non-string "pid" throws and is logged.
        Log.d(NAME, "ShowProduct" + json);
        try {
            JsonParser parser = new JsonParser();
            JsonObject data = parser.parse(json).getAsJsonObject();
            String pid = data.get("pid").getAsString();
            // An empty pid opens nothing; "code" is forwarded only when the page sends it.
            if (!TextUtils.isEmpty(pid)) {
                Intent intent = new Intent(context, GoodsDetailActivity.class);
                intent.putExtra("pid", pid);
                if (data.has("code")) {
                    String code = data.get("code").getAsString();
                    intent.putExtra("code", code);
                }
                context.startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void scanQrcode() {
        // The scanner starts only when the camera helper returns false; a true result is assumed
        // to mean it has already told the user the camera is unavailable.
        if (!CameraHelper.showAlertIfNotSupportCamera(fragment.getActivity())) {
            // The receiver is registered before the scanner starts, so the result broadcast cannot
            // arrive before anything is listening for it.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String code = intent.getStringExtra(QrcodeActivity.EXTRA_QRCODE);
                    // the scanned text is quoted so it cannot break out of the JS string literal
                    fragment.getWebView().loadUrl("javascript:onScanQrcode(" + JSONObject.quote(String.valueOf(code)) + ");");
                    // Unregisters itself after the first result, so each scanQrcode call delivers
                    // at most one onScanQrcode callback.
                    context.unregisterReceiver(this);
                }
            }, new IntentFilter(QrcodeActivity.BROADCAST_QRCODE));
            context.startActivity(new Intent(context, QrcodeActivity.class));
        }
    }

    @JavascriptInterface
    public void setAndroidBackground(final String imgUrl) {
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                fragment.setAndroidBackground(imgUrl);
            }
        });
    }

    @JavascriptInterface
    public void showChooseDialog(String path) {

    }

    /**
     * Expects {"android": class name, "data": object}; the data object is passed to the activity
     * as a JSON string in the "data" extra. A missing class or data object throws, and nothing
     * starts.
     */
    @JavascriptInterface
    public void startActivity(final String json) {
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(json);
                    Intent intent = new Intent(context, Class.forName(obj.optString("android")));
                    intent.putExtra("data", obj.optJSONObject("data").toString());
                    context.startActivity(intent);
                } catch (Exception ignored) {
                }

            }
        });
    }

    @JavascriptInterface
    public void showMore() {
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                fragment.showMore();
            }
        });
    }

    /**
     * 把ffapi参数加入请求数据后回调给本地或本站页面
     *
     * @param json
     */
    @JavascriptInterface
    public void getFFapi(final String json) {
        // Adds the Oola-built "ffapi" object for the given c and a values to the page's JSON, then
        // calls the page's callback with the whole object as a single-quoted string.
        try {
            final JSONObject obj = new JSONObject(json);

            JSONObject ffapi = new JSONObject(Oola.with(context).getFFapi(obj.optString("c"), obj.optString("a")));
            obj.put("ffapi", ffapi);
            fragment.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = fragment.getWebView().getUrl();
                        // The callback runs only when the current page is a local file or is under
                        // the API base URL with its "/api.php" part removed; for any other page
                        // the call is dropped silently.
                        if (url.startsWith("file://") || url.startsWith(Oola.BASE_URL.replace("/api.php", ""))) {
                            fragment.getWebView().loadUrl("javascript:" + obj.optString("callback") + "('" + obj.toString() + "');");
                        }

                    } catch (Exception ignored) {

                    }
                }
            });
        } catch (Exception e) {
            Log.v("view", "getFFapi Exception:" + e.getMessage());
        }
    }

    @JavascriptInterface
    public void setTopBarVisibility(final boolean visibility) {
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                fragment.setTopBarVisibility(visibility);
            }
        });
    }

    /**
     * 打开原生的modal页面
     *
     * @param jsonData
     */
    @JavascriptInterface
    public void showModal(final String jsonData) {
        // The JSON is handed to ModalUtils with this WebView so the modal can talk back to the
        // same page; errors are printed and ignored.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v("JS", jsonData);
                    ModalUtils.showModal(context, fragment.getWebView(), jsonData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void dismissModal() {
        // ModalUtils is called without a context or WebView, so the modal it closes is one it
        // tracks itself.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                Log.v("JS", "dismissModal");
                ModalUtils.dismissModal();
            }
        });
    }

    @JavascriptInterface
    public void selectFile(final String jsonData) {
        // Like the other file and media calls below, this parses the JSON on the UI thread and
        // leaves the work to the fragment; parse errors are swallowed silently.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v("view", "selectFile:" + jsonData);
                    JsonObject json = JsonStr.from(jsonData);
                    fragment.selectFile(json);
                } catch (Exception ignored) {
                }
            }
        });
    }

    @JavascriptInterface
    public void playVideo(final String videoUrl) {
        // The URL is passed as a plain string, not JSON.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v("view", "videoUrl:" + videoUrl);
                    fragment.playVideo(videoUrl);
                } catch (Exception ignored) {
                }
            }
        });
    }

    @JavascriptInterface
    public void uploadFile(final String jsonData) {
        // Passes the parsed JSON to fragment.uploadFile; the fragment is responsible for the
        // upload and any callback to the page.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject json = JsonStr.from(jsonData);
                    fragment.uploadFile(json);
                } catch (Exception ignored) {

                }
            }
        });
    }

    @JavascriptInterface
    public void startPlay(final String jsonData) {
        // Passes the parsed JSON to fragment.startPlay; parse errors are swallowed.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject json = JsonStr.from(jsonData);
                    fragment.startPlay(json);
                } catch (Exception ignored) {
                }
            }
        });
    }

    @JavascriptInterface
    public void payment(final String jsonData) {
        // Logs the payment request and hands the parsed JSON to fragment.payfor.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(NAME, "payment:" + jsonData);
                    JsonObject json = JsonStr.from(jsonData);
                    fragment.payfor(json);
                } catch (Exception ignored) {
                }
            }
        });
    }


    @JavascriptInterface
    public void emit(final String jsonData) {
        // Forwards the raw JSON to ChatService.jsEmit without parsing it, so the chat service
        // decides its format.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                Log.d(NAME, "emit:" + jsonData);
                ChatService.jsEmit(context, jsonData);
            }
        });
    }

    @JavascriptInterface
    public void editImage(final String jsonData) {
        // Parse errors and errors from the fragment's editImage are both swallowed.
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(NAME, "editImage:" + jsonData);
                    fragment.editImage(JsonStr.from(jsonData));
                } catch (Exception ignored) {
                }
            }
        });
    }

    @JavascriptInterface
    public void closeKeyboard() {
    }

    /**
     * Runs on the bridge thread. Expects tmid as an integer and type "add" to insert a BlackMe
     * row; any other type value deletes the rows for that mid.
     */
    @JavascriptInterface
    public void blackUser(final String jsonData) {
        Log.d(NAME, "blackUser = " + jsonData);
        try {
            JSONObject json = new JSONObject(jsonData);
            int mid = json.getInt("tmid");
            if ("add".equals(json.getString("type"))) {
                // Adding 0L widens the int mid to the long the BlackMe constructor takes;
                // inserting the same mid twice depends on the table's key rules, and the failure
                // is printed.
                BlackMe bm = new BlackMe(mid + 0L);
                getBlackMeDao().insert(bm);
            } else {
                BlackMe.delete(getBlackMeDao(), mid);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the raw JSON to fragment.open on the UI thread.
     */
    @JavascriptInterface
    public void open(final String jsonData) {
        fragment.getWebView().post(new Runnable() {
            @Override
            public void run() {
                Log.d(NAME, "open:" + jsonData);
                fragment.open(jsonData);
            }
        });
    }

    /**
     * Opens or creates the "notes-db" database through the greenDAO DevOpenHelper and keeps one
     * writable handle and one DaoMaster for the bridge's lifetime.
     */
    private void setupDatabase() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "notes-db", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
    }

    /**
     * Every call opens a new DaoSession, so entities fetched in one call are not cached and reused
     * in the next.
     */
    private BlackMeDao getBlackMeDao() {
        return daoMaster.newSession().getBlackMeDao();
    }

    /**
     * monitorTask calls this more than once per run, so its query and its insert or update use
     * separate sessions on the same database.
     */
    private TaskBeanDao getTaskBeanDao() {
        return daoMaster.newSession().getTaskBeanDao();
    }
}

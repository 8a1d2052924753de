/*
 * Shows a server page in a com.tencent.smtt WebView, reads its setup from a JSON argument and
 * routes special links to other screens or apps. Pages call native actions through the bridge
 * object registered as "JS": picking images, recording audio or video, editing, paying, uploading
 * and playing media. Each action that needs another activity first stores the page's callback name
 * and type in fields (jsCallBack, jsCallType, imgWidth, imgHeight, imgSize, payCallback).
 * onActivityResult later reads those fields and answers by loading a "javascript:callback(...)"
 * URL. Page loads are guarded by a 30-second timeout message. EventBus events and a
 * permission-protected broadcast receiver also trigger page functions, and the receiver is
 * registered in init and unregistered in onDestroy.
 */
package com.ixsaza.shike.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.duanqu.qupai.engine.session.MovieExportOptions;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.sdk.android.QupaiService;
import com.duanqu.qupaisample.common.Contant;
import com.duanqu.qupaisample.result.RecordResult;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ixsaza.qingwanke.Manifest;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.OolaApplication;
import com.ixsaza.shike.activities.AudioRecordingActivity;
import com.ixsaza.shike.activities.BaseActivity;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.adapters.LotteryTitleAdapter;
import com.ixsaza.shike.api.JS;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.event.AjaxRefreshEvent;
import com.ixsaza.shike.event.UpdateMeEvent;
import com.ixsaza.shike.event.WXShareEvent;
import com.ixsaza.shike.event.WebEvent;
import com.ixsaza.shike.models.UploadBean;
import com.ixsaza.shike.service.UploadService;
import com.ixsaza.shike.utils.BitmapUtils;
import com.ixsaza.shike.utils.JsonJump;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.WebUtil;
import com.ixsaza.shike.views.AudioPlayDialog;
import com.ixsaza.shike.views.ContentStatusView;
import com.ixsaza.util.Prefs;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebHistoryItem;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import de.greenrobot.event.EventBus;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuEditComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;

/**
 * Implements OnClickListener only for the back view; every other view gets its own anonymous
 * listener in setListeners or findViews.
 */
public class WebViewFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bundle key for the JSON string built by from(); init reads the keys url (required), toolbar,
     * back, title and finish from it.
     */
    public static final String EXTRA_DATA = "extra_data";

    private ContentStatusView csv;
    private WebView webView;
    private View videoLayout;
    private TextView mTvTitle;
    private View mVBack;
    private View toolbar;
    private View share;
    private RecyclerView mRvTitle;

    /**
     * MSG_TIMEOUT is the Handler what-code for a stalled load, and TIMEOUT is its delay in
     * milliseconds (30 * 1000 = 30000), re-armed on every page start.
     */
    public static final int MSG_TIMEOUT = 3813;
    public static final int TIMEOUT = 30 * 1000;
    /**
     * Request codes that onActivityResult switches on; each one has its own case that turns the
     * returned Intent into a JavaScript callback.
     */
    public static final int REQUEST_AUDIO = 1999;
    public static final int REQUEST_VIDEO = 2999;//录制状态回调
    public static final int REQUEST_PAY = 3999;//支付回调
    public static final int REQUEST_IMAGE = 4999;//选择图片
    public static final int REQUEST_IMAGE_CROP = 5999;//选择裁剪图片

    private JS jsBridge;
    /**
     * Set from the "back" argument; when true, updateTitleAndBack keeps the back view visible even
     * when the WebView has no history to go back to.
     */
    private boolean hasBack;

    private JCVideoPlayerStandard jcVideoPlayerStandard;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_webview;
    }

    @Override
    protected void findViews(View rootView) {
        mVBack = rootView.findViewById(R.id.v_back);
        toolbar = rootView.findViewById(R.id.toolbar);
        // The toolbar starts hidden and is shown only if the "toolbar" argument is true or the
        // page later calls setTopBarVisibility(true).
        toolbar.setVisibility(View.GONE);
        csv = (ContentStatusView) rootView.findViewById(R.id.csv);
        share = rootView.findViewById(R.id.share);
        mTvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        webView = (WebView) rootView.findViewById(R.id.webview);
        mRvTitle = (RecyclerView) rootView.findViewById(R.id.rv_title);
        videoLayout = rootView.findViewById(R.id.video_layout);

        v_more = rootView.findViewById(R.id.v_more);

        // Tapping the dimmed area around the player closes the video overlay the same way the back
        // key does.
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVideoView();
            }
        });

        jcVideoPlayerStandard = (JCVideoPlayerStandard) rootView.findViewById(R.id.custom_videoplayer_standard);
    }

    /**
     * Acts only when the overlay is fully opaque, so a tap during the 400 ms fade-in or fade-out
     * is ignored. It releases all players before fading, then sets GONE when the fade ends, which
     * makes isShown() false again for onBackPressed.
     */
    private void hideVideoView() {
        try {
            if (videoLayout.getAlpha() == 1) {
                JCVideoPlayer.releaseAllVideos();

                ViewAnimator.animate(videoLayout)
                        .alpha(1, 0)
                        .duration(400)
                        .onStop(new AnimationListener.Stop() {
                            @Override
                            public void onStop() {
                                videoLayout.setVisibility(View.GONE);
                            }
                        })
                        .start();

            }
        } catch (Exception e) {
        }
    }

    /**
     * Prepares the player with the URL, shows the overlay at alpha 0 and fades it to 1 over 400
     * ms. Only after the fade does it resize and auto-start, by clicking the player's own start
     * button.
     */
    public void playVideo(String videoUrl) {
        try {
            Log.v("view", "videoUrl:" + videoUrl);
            jcVideoPlayerStandard.setUp(videoUrl, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
            videoLayout.setVisibility(View.VISIBLE);
            videoLayout.setAlpha(0);
            ViewAnimator.animate(videoLayout)
                    .alpha(0, 1)
                    .duration(400)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            try {
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) jcVideoPlayerStandard.getLayoutParams();
                                // Height is set equal to the current width to make the player
                                // square; for a player 1080 px wide the height becomes 1080 px.
                                lp.height = jcVideoPlayerStandard.getWidth();
                                jcVideoPlayerStandard.setLayoutParams(lp);
                                jcVideoPlayerStandard.startButton.performClick();
                            } catch (Exception e) {
                            }
                        }
                    })
                    .start();
        } catch (Exception e) {

        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Factory that stores the JSON string in the arguments; the string must contain "url", because
     * init reads that key without a has() check.
     */
    public static WebViewFragment from(String data) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_DATA, data);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs on the thread that created the fragment. On MSG_TIMEOUT it stops the load, shows the
     * failure state and hides the WebView, the same end state as onReceivedError.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIMEOUT) {
                //超时
                try {
                    Log.e("WebViewFragment", "loading time out");
                    webView.stopLoading();
                    csv.fail();
                    webView.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                }
            }
        }
    };

    //页面开始加载的时间
    long startTime = 0;

    @Override
    protected void init() {
        // The client decides which URLs stay in this WebView, arms and clears the load timeout,
        // and keeps hash-only navigation out of the history.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                Log.v("view", url);

                // For a taobao: link an external app is asked to open it; if no activity can take
                // it, the exception is swallowed and the URL is still consumed by the final return
                // true.
                if (url.startsWith("taobao:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                } else {
                    // A page showing the toolbar that tries to open the task free-list route
                    // closes its activity instead, so the user lands back on the screen that
                    // opened it.
                    if (toolbar.isShown() && url.contains("c=Task&a=htFreeList")) {
                        getActivity().finish();
                        return true;
                    } else if (url.startsWith("com.example.app://web/internal")) {
                        //内部地址
                        Pattern p = Pattern.compile("=(.*)");
                        Matcher m = p.matcher(url);
                        if (m.find()) {
                            WebViewActivity.open(getActivity(), JsonStr.on()
                                    .add("url", m.group(1))
                                    .add("title", "")
                                    .add("toolbar", true)
                                    .add("back", true)
                                    .str());
                            return true;
                        }
                    } else if (url.startsWith("com.example.app://web/external")) {
                        //外部地址
                        Pattern p = Pattern.compile("=(.*)");
                        // Same extraction as the internal scheme, but the target is handed to
                        // whatever app handles ACTION_VIEW instead of a new WebViewActivity.
                        Matcher m = p.matcher(url);
                        if (m.find()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(m.group(1)));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                            return true;
                        }
                    } else if (url.startsWith("com.example.app://web/api.php")) {
                        //内部地址
                        Pattern p = Pattern.compile("(\\?.*)");
                        // Takes the query from "?" onward and swaps the leading "?" for "&" before
                        // Oola.genUrl builds the real address, e.g. "?c=Task&a=x" becomes
                        // "&c=Task&a=x".
                        Matcher m = p.matcher(url);
                        if (m.find()) {
                            WebViewActivity.open(getActivity(), JsonStr.on()
                                    .add("url", Oola.with(getActivity()).genUrl(m.group(1).replaceFirst("\\?", "&")))
                                    .add("title", "")
                                    .add("back", true)
                                    .str());
                            return true;
                        }
                    } else if (url.contains("mailto")) {
                        // Any URL containing "mailto" is consumed here, and the text after
                        // "mailto:" becomes the recipient; if that pattern is absent, nothing is
                        // sent but the load is still blocked.
                        Pattern p = Pattern.compile("mailto:(.*)");
                        Matcher m = p.matcher(url);
                        if (m.find()) {
                            sendEmail(m.group(1));
                        }
                        return true;
                    } else if (url.startsWith("http") && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(Oola.BASE_URL).getHost())) {
                        //其他网站的页面不带JS接口,交给浏览器
                        try {
                            // An http(s) page on a host other than BASE_URL's host goes to an
                            // external browser; only same-host pages stay here, where the "JS"
                            // interface is available.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                        }
                        return true;
                    }
                    // Same-host pages and unmatched app-scheme URLs reach this point, so the
                    // WebView's default handling decides whether they load.
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // Only the taobao: branch reaches this line.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start shows progress, records the start time for the load-time log
                // and replaces any pending timeout. Without the removeMessages call, a timer from
                // an earlier page could mark a later page as failed.
                csv.progress();
                startTime = System.currentTimeMillis();
                mHandler.removeMessages(MSG_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("time", "webview load use time:" + (System.currentTimeMillis() - startTime));
                // If the timeout or onReceivedError already showed the failure view, the page is
                // not marked successful and the title falls back to the app name. Otherwise the
                // timeout is cancelled, and the success state is posted to the WebView's queue.
                if (!csv.isFailShow()) {
                    mHandler.removeMessages(MSG_TIMEOUT);
                    updateTitleAndBack(webView.getTitle());
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            csv.success();
                            webView.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    updateTitleAndBack(null);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.v("view", "errorCode " + errorCode + "  description=" + description + "  failingUrl=" + failingUrl);
                csv.fail();
                webView.setVisibility(View.INVISIBLE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);

                try {
                    WebBackForwardList list = webView.copyBackForwardList();
                    WebHistoryItem item = list.getItemAtIndex(list.getCurrentIndex() - 1);
                    String lastUrl = null;
                    if (item != null) {
                        lastUrl = item.getUrl();
                    }
                    if (lastUrl != null && lastUrl.contains(Oola.BASE_URL) && url.contains(lastUrl + "#")) {
                        webView.goBack();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // myView is the full-screen view that replaces the WebView, and myCallback is the
            // callback that must be told when that view is dismissed.
            private View myView = null;
            private IX5WebChromeClient.CustomViewCallback myCallback = null;

            @Override
            public void onReceivedIcon(WebView webView, Bitmap bitmap) {
                super.onReceivedIcon(webView, bitmap);
            }

            // 允许网页获取地理位置
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                // Grants location access to every origin that asks; the false third argument means
                // the grant is not remembered, so the prompt callback runs again on later
                // requests.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView webview, String url, String message, final JsResult result) {
                // The alert text is shown through the bridge's own dialog, and the result is
                // confirmed at once so the page's script continues. Returning true suppresses the
                // WebView's default alert.
                jsBridge.showDialog(message);
                result.confirm();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView webview, String title) {
                updateTitleAndBack(title);
                super.onReceivedTitle(webview, title);
            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
                // If a custom view callback is still held, this call only tells it the view was
                // hidden and clears it, without showing the new view. Otherwise the WebView is
                // taken out of its parent and the custom view is appended to the same parent.
                if (myCallback != null) {
                    myCallback.onCustomViewHidden();
                    myCallback = null;
                } else {
                    ViewGroup parent = (ViewGroup) webView.getParent();
                    parent.removeView(webView);
                    parent.addView(view);
                    myView = view;
                    myCallback = callback;
                }
            }

            @Override
            public void onHideCustomView() {
                // Reverses onShowCustomView: notifies the callback, removes the custom view and
                // re-adds the WebView to that parent; with no custom view showing it does nothing.
                if (myView != null) {
                    if (myCallback != null) {
                        myCallback.onCustomViewHidden();
                        myCallback = null;
                    }
                    ViewGroup parent = (ViewGroup) myView.getParent();
                    parent.removeView(myView);
                    parent.addView(webView);
                    myView = null;
                }
            }
        });

        // The host activity must be a BaseActivity or the cast throws. Page scripts reach the
        // bridge as window.JS, and the bridge calls back into the public methods of this fragment.
        jsBridge = new JS((BaseActivity) getActivity(), this);
        webView.addJavascriptInterface(jsBridge, "JS");
        //设置滚动条是否需要显示
        webView.setHorizontalScrollBarEnabled(false);

        //WebView参数设置
        WebSettings webSettings = webView.getSettings();
        try {
            webSettings.setJavaScriptEnabled(true);
        } catch (Exception e) {
        }
        //设置可以访问文件
        webSettings.setAllowFileAccess(true);
        //设置加载图片
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        //允许使用插件，以确保对flash的支持
        webSettings.setPluginState(WebSettings.PluginState.ON);
        //不支持缩放
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        //地理位置数据库路径
        String cacheDirPath = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(cacheDirPath);
        //应用可以获取地理位置
        webSettings.setGeolocationEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // LOAD_NO_CACHE makes every load fetch from the network, even though app cache and DOM
        // storage are enabled above.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);


        JsonObject args = JsonStr.from(getArguments().getString(EXTRA_DATA));

        // Each optional key changes the UI only when present; without "toolbar", "back" or
        // "title", the defaults set in findViews and the layout remain.
        if (args.has("toolbar")) {
            toolbar.setVisibility(args.get("toolbar").getAsBoolean() ? View.VISIBLE : View.GONE);
        }
        if (args.has("back")) {
            hasBack = args.get("back").getAsBoolean();
            mVBack.setVisibility(hasBack ? View.VISIBLE : View.GONE);
        }
        if (args.has("title")) {
            mTvTitle.setText(args.get("title").getAsString());
        }
        // A missing "finish" key means true, so by default a back press with no history closes the
        // activity.
        if (args.has("finish")) {
            finish = args.get("finish").getAsBoolean();
        } else {
            finish = true;
        }

        Log.v("view", "url:" + args.get("url").getAsString());

        String url = args.get("url").getAsString();
        Log.v("view", "QbSdk.getTBSInstalling():" + QbSdk.getTBSInstalling());
        // A local copy from WebUtil is loaded when it returns one; otherwise the remote URL is
        // used as given.
        String localUrl = WebUtil.getInstance().getLocalUrl(url);
        webView.loadUrl(localUrl != null ? localUrl : url);
        // The broadcast permission limits delivery to senders that hold RECEIVE_MSG. onDestroy
        // unregisters the same receiver, so init must have run before the fragment is destroyed.
        getActivity().registerReceiver(mJSSocketReceiver, new IntentFilter("com.oola.app.js_socket"), Manifest.permission.RECEIVE_MSG, null);
    }

    /**
     * EventBus handler for a finished share. It reads the callback name, the extra JSON and the
     * share type (default 1) from Prefs and reports status 1 to the page through the bridge.
     */
    public void onEvent(WXShareEvent event) {
        Log.v("view", "WXShareEvent");
        JsonObject ext = Prefs.with(context).getJson("share_ext");
        String cb = Prefs.with(context).getString("shareCallback", "");
        int share_type = Prefs.with(context).getInt("share_type", 1);
        jsBridge.shareCallback(cb, 1, share_type, ext);
    }

    /**
     * Reloads only pages whose URL does not start with "http", such as local file pages; posting
     * to the WebView runs the check on its thread, and a null URL is caught.
     */
    public void onEvent(WebEvent event) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!webView.getUrl().startsWith("http")) {
                        webView.reload();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the WebView is destroyed, so no broadcast can load
        // script into a destroyed view.
        getActivity().unregisterReceiver(mJSSocketReceiver);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onEvent(String action) {
        try {
            if (webView.getUrl().contains(action)) {
                isRefreshing = false;
                webView.reload();
            }
        } catch (Exception e) {
        }
    }

    public void sendEmail(String email) {
        // Builds an ACTION_SEND intent with an empty subject and body and wraps it in a chooser,
        // so the user picks the mail app.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    @Override
    protected void setListeners() {
        mVBack.setOnClickListener(this);
        // The failure view's retry reloads the current page, which calls onPageStarted again and
        // re-arms the timeout.
        csv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The share button sends the JSON that setNavigationMode stored as the view
                    // tag. If no tag was set, toString throws, and that exception's message is
                    // shown as a tip.
                    jsBridge.share(share.getTag(R.id.share).toString());
                } catch (Exception e) {
                    Tips.with(webView).text(e.getMessage()).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.v_back) {
            onBackPressed();
        }
    }

    /**
     * At most one audio dialog exists at a time: startPlay creates it only when this field is
     * null, and the dismiss listener clears it. Pause and resume are forwarded to it.
     */
    AudioPlayDialog audioPlayDialog;

    @Override
    public void onPause() {
        // The WebView is paused before the base class so page media and timers stop with the
        // fragment.
        webView.onPause();
        super.onPause();
        if (audioPlayDialog != null) {
            audioPlayDialog.onPause();
        }
    }

    @Override
    public void onResume() {
        // Clears any progress dialog still showing from a share or upload when the user returns to
        // this screen.
        dismissProgress();
        webView.onResume();
        super.onResume();
        if (audioPlayDialog != null) {
            audioPlayDialog.onResume();
        }
    }

    //下拉刷新相关
    private boolean isRefreshing = false;
    /**
     * Overwritten in init from the "finish" argument, where it defaults to true; read only by
     * onBackPressed.
     */
    private boolean finish = false;

    /**
     * isRefreshing lets only one pull request through until onEvent(String) clears it; pullWeb(0)
     * is the pull-down call and pullWeb(1) the pull-up call in the page.
     */
    private void onPullDown() {
        if (!isRefreshing) {
            isRefreshing = true;
            webView.loadUrl("javascript:pullWeb(0);");
        }
    }

    private void onPullUp() {
        if (!isRefreshing) {
            isRefreshing = true;
            webView.loadUrl("javascript:pullWeb(1);");
        }
    }

    private void updateRefreshTime(boolean isPullDown) {

    }

    private void updateTitleAndBack(String title) {
        if (!TextUtils.isEmpty(title) && !title.contains(".")) {
            mTvTitle.setText(title);
        } else {
            mTvTitle.setText(R.string.app_name);
        }
        mVBack.setVisibility(hasBack || webView.canGoBack() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true when it handled the press: the video overlay is closed first, otherwise the
     * WebView goes back one page. With no history it may finish the activity but still returns
     * false, so the caller can run its own back handling.
     */
    public boolean onBackPressed() {
        if (videoLayout.isShown()) {
            hideVideoView();
            return true;
        }

        try {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                if (finish) {
                    getActivity().finish();
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Accepts a plain or dotted JavaScript identifier path such as "app.onMsg" and rejects
     * anything with spaces, parentheses or semicolons such as "a();b", so only a function name is
     * put into the script.
     */
    private static final Pattern JS_FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    private BroadcastReceiver mJSSocketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "jssocket" extra must be JSON. The message is delivered only if the current page
            // URL contains ext_webid and ext_cb is a valid function name; the whole JSON is then
            // passed as a single string argument. Malformed JSON is ignored.
            String data = intent.getStringExtra("jssocket");
            try {
                JSONObject obj = new JSONObject(data);
                String webid = obj.optString("ext_webid");
                String cb = obj.optString("ext_cb");
                if (webView.getUrl().contains(webid) && JS_FUNCTION_NAME.matcher(cb).matches()) {
                    webView.loadUrl(String.format("javascript:%s(%s);", cb, toJsStringLiteral(data)));
                }
            } catch (JSONException e) {
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////// Qupai 录制界面 相关
    private void moveFile(String sourceFilePath, String destFilePath) {
        // Moves the file with File.renameTo, so source and destination need to be on the same
        // storage volume for the move to succeed.
        File source = new File(sourceFilePath);
        File desc = new File(destFilePath);
        source.renameTo(desc);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case acts only on RESULT_OK; cancelled results and exceptions produce no page
        // callback.
        switch (requestCode) {
            case REQUEST_AUDIO:
                //录音回调
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // AUDIO_PATH is the recording, and TIME_MILLIS defaults to 0 if missing.
                        // onSelectMediaFile also expects a cover image at the same path plus
                        // ".jpg".
                        String audioPath = data.getStringExtra("AUDIO_PATH");
                        int time_millis = data.getIntExtra("TIME_MILLIS", 0);
                        onSelectMediaFile(audioPath, time_millis);
                    }
                } catch (Exception e) {

                }
                break;
            case REQUEST_VIDEO://录制视频回调
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        RecordResult result = new RecordResult(data);
                        final String path = result.getPath();
                        String[] thumbnails = result.getThumbnail();
                        Log.v("view", "视频路径:" + path + "图片路径:" + thumbnails[0]);

                        // The video is moved to the fixed Contant.VIDEOPATH and its first
                        // thumbnail to that path plus ".jpg". That is where onSelectMediaFile and
                        // uploadFile look for the cover, so each recording replaces the previous
                        // one.
                        String destPath = Contant.VIDEOPATH;
                        String destCoverPath = destPath + ".jpg";

                        moveFile(path, destPath);
                        moveFile(thumbnails[0], destCoverPath);

                        Log.v("view", "getDuration:" + result.getDuration());

                        onSelectMediaFile(destPath, result.getDuration());
                        // The recorder's draft is deleted only after the files were moved and the
                        // page was told about them.
                        AlibabaSDK.getService(QupaiService.class).deleteDraft(getActivity().getApplicationContext(), data);
                    }
                } catch (Exception e) {
                }
                break;
            case REQUEST_PAY://支付回调
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // Maps the four known result strings to a null (success) or error message
                        // for payCallack; any other string sends no callback at all.
                        String result = data.getExtras().getString("pay_result");
                        /* 处理返回值
                         * "success" - 支付成功
                         * "fail"    - 支付失败
                         * "cancel"  - 取消支付
                         * "invalid" - 支付客户端未安装
                         */
                        if ("success".equals(result)) {
                            payCallack(null);
                        } else if ("fail".equals(result)) {
                            payCallack("支付失败");
                        } else if ("cancel".equals(result)) {
                            payCallack("用户取消支付");
                        } else if ("invalid".equals(result)) {
                            payCallack("您还没有安装支付客户端!");
                        }
                    }
                } catch (Exception e) {
                }
                break;
            case REQUEST_IMAGE://图片回调
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // Both image request codes return the chosen paths in "select_result";
                        // pickImages starts the selector with REQUEST_IMAGE_CROP whether cropping
                        // is on or off.
                        List<String> path = data.getStringArrayListExtra("select_result");
                        selectFileCallBack(path);
                    }
                } catch (Exception e) {
                }
                break;
            case REQUEST_IMAGE_CROP://图片回调
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        List<String> path = data.getStringArrayListExtra("select_result");
                        selectFileCallBack(path);
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    //录音完成回调
    private void onSelectMediaFile(String path, long time_millis) {
        // Sends {fileCount:1, type, file:[{id, fileName, cover, time_millis}]} to the callback
        // saved by selectFile. The id is the path's hashCode as text, and the cover is the path
        // plus ".jpg" decoded near 100x100 and base64-encoded. A missing cover makes decode fail,
        // and the exception reaches onActivityResult's catch.
        JsonArray files = new JsonArray();

        String id = path.hashCode() + "";
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", id);
        jsonObject.addProperty("fileName", path);

        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFd(path + ".jpg", 100, 100);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        bitmap.recycle();
        String base64str = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

        jsonObject.addProperty("cover", "data:image/jpeg;base64," + base64str);
        jsonObject.addProperty("time_millis", time_millis);

        files.add(jsonObject);
        JsonObject backJsonObj = new JsonObject();
        backJsonObj.addProperty("fileCount", files.size());
        backJsonObj.addProperty("type", jsCallType);
        backJsonObj.add("file", files);

        Log.v("view", path);
        // The JSON is wrapped in single quotes, so the page callback receives a string it must
        // parse itself.
        webView.loadUrl("javascript:" + jsCallBack + "('" + backJsonObj.toString() + "');");
    }

    //返回文件回调
    private void selectFileCallBack(List<String> path) {
        // Encodes each chosen image as a small base64 cover and reports them all in one callback.
        // A file that fails to decode is logged and skipped, so fileCount counts only the files
        // that made it into the array.
        JsonArray files = new JsonArray();
        for (int i = 0; i < path.size(); i++) {
            try {
                String imgFile = path.get(i);
                int width = 100;
                int height = 100;
                // The sample size keeps the crop ratio with the shorter side at 100. For imgWidth
                // 16 and imgHeight 9, width = 1600 / 9 = 177 and height = 100; for the 100 x 100
                // default both stay 100.
                if (imgWidth > imgHeight) {
                    width = (100 * imgWidth) / imgHeight;
                } else {
                    height = (100 * imgHeight) / imgWidth;
                }
                Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFd(imgFile, width, height);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                bitmap.recycle();
                String base64str = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("id", imgFile.hashCode() + "");
                jsonObject.addProperty("fileName", imgFile);
                jsonObject.addProperty("cover", "data:image/jpeg;base64," + base64str);
                files.add(jsonObject);
                Log.v("view", imgFile);
            } catch (Exception e) {
                Log.v("view", e.getMessage());
                e.printStackTrace();
            }
        }
        JsonObject backJsonObj = new JsonObject();
        backJsonObj.addProperty("fileCount", files.size());
        backJsonObj.addProperty("type", jsCallType);
        backJsonObj.add("file", files);

        webView.loadUrl("javascript:" + jsCallBack + "('" + backJsonObj.toString() + "');");
    }


    //编辑图片
    public void editImage(JsonObject obj) {
        // Opens the editor on one image and reports the edited file through selectFileCallBack.
        // jsCallType is not set here, so the type reported is whatever the last selectFile call
        // stored, or 0 initially.
        String fileName = obj.get("fileName").getAsString();
        jsCallBack = obj.get("callBack").getAsString();

        TuSdkComponent.TuSdkComponentDelegate delegate = new TuSdkComponent.TuSdkComponentDelegate() {

            @Override
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastContext) {
                // A null result sends no callback to the page; a failure while building the
                // callback is shown as a tip.
                if (result != null) {
                    try {
                        List<String> paths = new ArrayList<>();
                        paths.add(result.imageSqlInfo.path);
                        selectFileCallBack(paths);
                    } catch (Exception e) {
                        Tips.with(webView).text(e.getMessage()).show();
                    }
                }
            }
        };

        TuEditComponent component = TuSdkGeeV1.editCommponent(getActivity(), delegate);
        // Output compression is set to 100 for the cutter, entry and filter steps, and the cutter
        // is given ratio type 6.
        component.componentOption().editCuterOption().setOutputCompress(100);
        component.componentOption().editEntryOption().setOutputCompress(100);
        component.componentOption().editFilterOption().setOutputCompress(100);
        component.componentOption().editCuterOption().setRatioType(6);

        component.setImage(BitmapFactory.decodeFile(fileName))
                .setAutoDismissWhenCompleted(true)
                .showComponent();
    }

    private void pickImages(int num, boolean crop, int aspectX, int aspectY) {
        // The selector also offers the camera. Its result always returns under REQUEST_IMAGE_CROP,
        // and the aspect values are the imgWidth and imgHeight just stored by selectFile.
        Intent intent = new Intent(context, MultiImageSelectorActivity.class);
        // 是否显示拍摄图片
        intent.putExtra("show_camera", true);
        // 是否裁剪
        intent.putExtra("crop", crop);
        // 最大可选择图片数量
        intent.putExtra("max_select_count", num);
        // 选择模式
        intent.putExtra("select_count_mode", 1);
        // 裁剪比例
        intent.putExtra("aspect_x", aspectX);
        intent.putExtra("aspect_y", aspectY);
        startActivityForResult(intent, REQUEST_IMAGE_CROP);
    }

    //日期格式
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

    //图片落款时间
    private String getBitmapPath(int i) {
        // Names the file with the current timestamp under DCIM/Camera. If that file exists, it
        // recurses with suffix _1, _2 and so on, e.g. "<stamp>.jpg", then "<stamp>_1.jpg"; the
        // stamp is re-read on each call.
        String path = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + sdf.format(new Date()) + (i > 0 ? "_" + i : "") + ".jpg";
        File temp = new File(path);
        if (temp.exists()) {
            path = getBitmapPath(i + 1);
        }
        return path;
    }

    private Bitmap compressImage(Bitmap image) {

        // Encodes the bitmap as JPEG and keeps re-encoding at 10 points lower quality while the
        // output exceeds 100 KB. The first pass in the loop is again at 100, so a 250 KB image is
        // tried at 100, 90, 80 and onward until it is at most 100 KB.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;

        while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;// 每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
    }

    /**
     * Set by selectFile and editImage, and read when a result arrives; a second request before the
     * first returns replaces the earlier callback.
     */
    String jsCallBack = null;//js回调JS
    /**
     * 0 means image, 1 means audio, and any other value means video, following the branches in
     * selectFile.
     */
    int jsCallType = 0;//图片 音频 视频
    /**
     * Size limit in KB above which uploadFile compresses an image; selectFile sets it and defaults
     * it to 2048.
     */
    int imgSize = 0;

    //选择文件
    public void selectFile(JsonObject obj) {
        // Image requests (type 0) need "fileLimit". When "imgWidth" is present, "imgHeight" is
        // also required and cropping is turned on. Durations are given in seconds with defaults of
        // 2 and 60.
        jsCallType = obj.get("type").getAsInt();
        jsCallBack = obj.get("callBack").getAsString();
        Log.v("view", obj.toString());
        if (jsCallType == 0) {
            if (obj.has("imgSize")) {
                imgSize = obj.get("imgSize").getAsInt();
            } else {
                imgSize = 2048;
            }

            if (obj.has("imgWidth")) {
                imgWidth = obj.get("imgWidth").getAsInt();
                imgHeight = obj.get("imgHeight").getAsInt();
                pickImages(obj.get("fileLimit").getAsInt(), true, imgWidth, imgHeight);
            } else {
                imgWidth = 100;
                imgHeight = 100;
                pickImages(obj.get("fileLimit").getAsInt(), false, imgWidth, imgHeight);
            }
        } else if (jsCallType == 1) {
            //录制音频
            int minDuration = 2;
            if (obj.has("minDuration"))
                minDuration = obj.get("minDuration").getAsInt();
            int maxDuration = 60;
            if (obj.has("maxDuration"))
                maxDuration = obj.get("maxDuration").getAsInt();

            Intent intent = new Intent(context, AudioRecordingActivity.class);
            // The audio recorder takes milliseconds, so the defaults become 2000 and 60000.
            startActivityForResult(intent.putExtra("minDuration", minDuration * 1000).putExtra("maxDuration", maxDuration * 1000), REQUEST_AUDIO);

        } else {
            //录制视频
            int minDuration = 2;
            if (obj.has("minDuration"))
                minDuration = obj.get("minDuration").getAsInt();
            int maxDuration = 60;
            if (obj.has("maxDuration"))
                maxDuration = obj.get("maxDuration").getAsInt();
            // Video durations are passed on in seconds as received, unlike the audio case.
            startRecordActivity(minDuration, maxDuration);
        }
    }

    public void setTopBarVisibility(boolean b) {
        toolbar.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public void setNavigationMode(final String json) {
        // View changes are posted to the UI thread because the view tree can only be changed
        // there. The JSON is kept as the share button's tag for later clicks.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                share.setVisibility(View.VISIBLE);
                share.setTag(R.id.share, json);
                Log.v("view", json);
            }
        });
    }

    public void onEvent(AjaxRefreshEvent event) {
        try {
            // The event message is JSON with "a" (a fragment of a page URL) and "function" (a page
            // function name), which is called with no arguments when the current URL contains "a".
            JsonObject obj = JsonStr.from(event.message);
            if (webView.getUrl().contains(obj.get("a").getAsString())) {
                webView.loadUrl("javascript:" + obj.get("function").getAsString() + "();");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEvent(UpdateMeEvent event) {
        // The sticky event is removed on delivery so it is not delivered again to later
        // subscribers; payCallack posts it after every payment result.
        EventBus.getDefault().removeStickyEvent(event);
        try {
            if (webView.getUrl().contains(M.htMe.getControl())) {
                Log.v("view", "doUpdateInfo");
                webView.loadUrl("javascript:doUpdateInfo();");
            }
        } catch (Exception e) {
        }
    }

    public void setWebPullMode(final int mode) {
    }

    //下拉刷新完毕
    public void onWebPullEnd(int type) {
    }

    //关闭当前页面
    public void closeWindow() {
        getActivity().finish();
    }

    //分享组件
    public void onShareStart() {
        showProgress();
    }

    public void onShareEnd() {
        dismissProgress();
    }

    private boolean hasJSSetWebPullMode = false;


    //滚动
    public void scroll(int value) {
        // Scrolls to an absolute vertical position in pixels and resets the horizontal position to
        // 0.
        webView.scrollTo(0, value);
    }

    //宽高
    int imgWidth = 1;//用于保证图片裁剪正常
    /**
     * Both start at 1, so the ratio division in selectFileCallBack never divides by zero, e.g.
     * when editImage runs before any selectFile: 1 x 1 gives height = 100.
     */
    int imgHeight = 1;//用于保证图片裁剪正常
    private View v_more;


    //显示快乐彩标题
    public void showLotteryTitle(String type, int structType, int position) {
        mRvTitle.setVisibility(View.VISIBLE);
        LotteryTitleAdapter adapter = new LotteryTitleAdapter(getActivity(), mRvTitle, webView, type, structType, position);
        mRvTitle.setAdapter(adapter);
        // Scrolls the title list so item structType - 2 is at the top edge; structType 5 puts item
        // 3 first.
        adapter.getLayoutManager().scrollToPositionWithOffset(structType - 2, 0);
    }


    //背景颜色
    public void setAndroidBackground(String hex) {
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
        // for anything else, which is not caught here.
        webView.setBackgroundColor(Color.parseColor(hex));
    }

    public void showMore() {
        v_more.setVisibility(View.VISIBLE);
        // Shows the "more" button; each call replaces its listener, which asks the page to run
        // onShowMore().
        v_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.loadUrl("javascript:onShowMore();");
            }
        });
    }

    public void startPlay(JsonObject obj) {
        try {
            if ("audio".equals(obj.get("type").getAsString())) {
                // A new audio dialog opens only when none is showing, so a second request while
                // one plays is ignored.
                if (audioPlayDialog == null) {
                    audioPlayDialog = new AudioPlayDialog(context).show(obj.get("playurl").getAsString());
                    audioPlayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            audioPlayDialog = null;
                        }
                    });
                }
            } else if ("video".equals(obj.get("type").getAsString())) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The video is handed to an external player through ACTION_VIEW; if no app can
                // play it, the exception message is shown as a tip.
                String type = "video/* ";
                Uri uri = Uri.parse(obj.get("playurl").getAsString());
                intent.setDataAndType(uri, type);
                startActivity(intent);
            }
        } catch (Exception e) {
            Tips.with(webView).text(e.getMessage()).show();
        }

    }

    /**
     * The page callback for the current payment, used by payCallack after the result returns under
     * REQUEST_PAY.
     */
    private String payCallback;

    public void payfor(JsonObject obj) {
        payCallback = obj.get("callback").getAsString();

        Intent intent = new Intent();
        String packageName = context.getPackageName();
        // Targets this app's own ".wxapi.WXPayEntryActivity" by package name, passes the charge
        // JSON from "json", and expects "pay_result" back in onActivityResult.
        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
        intent.setComponent(componentName);

        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", obj.get("json").getAsString());
        startActivityForResult(intent, REQUEST_PAY); //RequestCode 自定义
    }

    public void payCallack(String msg) {
        JsonStr json = JsonStr.on();
        // Success is sent as {"success":true}; a failure is sent as {"success":false,"error":msg},
        // e.g. the cancel message.
        json.add("success", msg == null);
        if (msg != null) {
            json.add("error", msg);
        }
        webView.loadUrl("javascript:" + payCallback + "('" + json.str() + "');");
        EventBus.getDefault().postSticky(new UpdateMeEvent());
    }

    private String typeStr(String type) {
        // Maps "0", "1" and "2" to image, audio and video labels; any other value gets the generic
        // file label.
        return "0".equals(type) ? "图片" : ("1".equals(type) ? "音频" : ("2".equals(type) ? "视频" : "文件"));
    }

    public void uploadFile(JsonObject obj) {
        Log.v("view", obj.toString());
        // Chooses between two upload paths: a single audio or video file larger than
        // sectionMaxSize goes to UploadService, and everything else is sent in one multipart
        // request. Either way the result reaches the page callback as a single-quoted JSON string.
        final String callback = obj.get("callBack").getAsString();

        String type = obj.get("type").getAsString();
        //是否需要切割
        boolean needCutType = false;
        boolean needCutFile = false;
        if ("1".equals(type) || "2".equals(type)) {
            needCutType = true;
        }
        // Only one-file audio or video uploads are checked; sectionMaxSize is compared with the
        // file length in bytes, so a 5,000,000-byte video with sectionMaxSize 2097152 goes to the
        // service.
        if (needCutType && obj.get("file").getAsJsonArray().size() == 1) {//只对单个文件切割
            int sectionMaxSize = obj.get("sectionMaxSize").getAsInt();
            JsonObject firstFile = obj.get("file").getAsJsonArray().get(0).getAsJsonObject();
            File file = new File(firstFile.get("fileName").getAsString());
            if (file.length() > sectionMaxSize) {
                needCutFile = true;
            }
        }
        if (needCutFile) {
            Intent intent = new Intent(context, UploadService.class);
            intent.setAction(UploadBean.ACTION_NEW);
            intent.putExtra("jsonString", obj.toString());
            context.startService(intent);
            // Code 302 tells the page that the upload was handed to the background service rather
            // than finished.
            String msg = JsonStr.on().add("code", 302).str();
            webView.loadUrl("javascript:" + callback + "('" + msg + "');");
        } else {

            // The request timeout is given in seconds (default 60) and converted to milliseconds
            // for Ion.
            int uploadTimeOut = 60;
            if (obj.has("uploadTimeOut")) {
                uploadTimeOut = obj.get("uploadTimeOut").getAsInt();
            }

            String c = obj.get("c").getAsString();
            String a = obj.get("a").getAsString();
            JsonObject data = obj.get("data").getAsJsonObject();

            // Posts to BASE_URL with c and a in the query, together with the page's "data" JSON
            // and the value Oola returns from getFFapi(c, a) as multipart fields.
            Builders.Any.M builder = Ion.with(context)
                    .load(Oola.BASE_URL + "?c=" + c + "&a=" + a)
                    .setTimeout(uploadTimeOut * 1000)
                    .setMultipartParameter("data", data.toString())
                    .setMultipartParameter("ffapi", Oola.with(context).getFFapi(c, a));

            //处理文件
            JsonArray files = obj.get("file").getAsJsonArray();
            int fileCount = 0;
            for (int i = 0; i < files.size(); i++) {
                JsonObject file = files.get(i).getAsJsonObject();
                File f = new File(file.get("fileName").getAsString());
                // Missing files are skipped. Each file part is named after the original file name,
                // even when the compressed copy is what gets sent.
                if (f.exists()) {
                    Log.v("view", i + ":" + f.getPath());
                    // f.length() / 1024 is the size in whole KB. A 3,000,000-byte image gives
                    // 2929, which is above the default 2048, so a copy capped at 1920x1080 and
                    // quality 75 is written to the public Pictures folder and sent instead.
                    if ("0".equals(type) && f.length() / 1024 > imgSize) {//只压缩图片
                        //压缩后的文件
                        File compressedImage = new Compressor.Builder(context)
                                .setMaxWidth(1920)
                                .setMaxHeight(1080)
                                .setQuality(75)
                                .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES).getAbsolutePath()
                                ).build().compressToFile(f);
                        Log.v("view", i + ":compress  " + compressedImage.getPath());

                        builder.setMultipartFile(f.getName(), compressedImage);
                    } else {
                        builder.setMultipartFile(f.getName(), f);
                    }
                    fileCount++;
                }

                // For audio and video, the cover that the recording flow saved next to the file
                // (file name plus ".jpg") is uploaded too, when it exists.
                if (type.equals("1") || type.equals("2")) {
                    //上传封面
                    f = new File(file.get("fileName").getAsString() + ".jpg");
                    if (f.exists()) {
                        Log.v("view", i + ":" + f.getPath());
                        builder.setMultipartFile(f.getName(), f);
                        fileCount++;
                    }
                }
            }
            showProgress("正在上传...");
            UploadService.action(context, UploadBean.ACTION_HIDDEN);
            builder.asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // The progress dialog is dismissed whether the request succeeded or
                            // failed.
                            dismissProgress();
                            if (e != null) {
                                Log.e("WebViewFragment", "uploadFile = " + e.toString());
                            }
                            // When the request fails, result is null and toString throws, so the
                            // catch sends code 101 with a network error message instead.
                            try {
                                Log.v("view", "1:" + result.toString());
                                webView.loadUrl("javascript:" + callback + "('" + result.toString() + "');");
                            } catch (Exception e2) {
                                String msg = JsonStr.on().add("code", 101).add("msg", "网络出错，请检查网络连接后重试").str();
                                webView.loadUrl("javascript:" + callback + "('" + msg + "');");
                                Log.v("view", "2:" + e2.getMessage());
                            }
                        }
                    });
        }
    }

    /**
     * Sends code 101 with the given message to the page; if loading the script throws, the message
     * is shown as a tip instead.
     */
    private void uploadError(String callback, String err) {

        try {
            String msg = JsonStr.on().add("code", 101).add("msg", err).str();
            webView.loadUrl("javascript:" + callback + "('" + msg + "');");
        } catch (Exception e) {
            Tips.with(mRvTitle).text(err).show();
        }
    }

    /**
     * Set true after the first init attempt, whether it succeeded or failed, so
     * startRecordActivity tries to initialize at most once and shows a tip after that.
     */
    boolean qupaiInit = false;

    /**
     * Initializes the SDK asynchronously behind a progress dialog. On success it sets default
     * recording options and registers six bundled music tracks at indexes 0 to 5, then calls
     * startRecordActivity again with the same durations, which now finds the service.
     */
    public void qupaiInit(final int minDuration, final int maxDuration) {
        showProgress("正在初始化视频组件...");
        AlibabaSDK.asyncInit(context.getApplicationContext(), new InitResultCallback() {
            @Override
            public void onSuccess() {
                dismissProgress();
                qupaiInit = true;
                Log.v("view", "成功");
                QupaiService qupaiService = AlibabaSDK.getService(QupaiService.class);
                VideoSessionCreateInfo info = new VideoSessionCreateInfo.Builder()
                        .setOutputDurationLimit(Contant.DEFAULT_DURATION_LIMIT)
                        .setOutputVideoBitrate(Contant.DEFAULT_BITRATE)
                        .setHasImporter(true)
                        .setWaterMarkPath(Contant.WATER_MARK_PATH)
                        .setWaterMarkPosition(1)
                        .setHasEditorPage(true)
                        .setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                        .setBeautyProgress(80)
                        .setBeautySkinOn(true)
                        .build();
                qupaiService.initRecord(info);
                qupaiService.hasMroeMusic(null);

                if (qupaiService != null) {
                    qupaiService.addMusic(0, "Athena", "assets://Qupai/music/Athena");
                    qupaiService.addMusic(1, "Box Clever", "assets://Qupai/music/Box Clever");
                    qupaiService.addMusic(2, "Byebye love", "assets://Qupai/music/Byebye love");
                    qupaiService.addMusic(3, "chuangfeng", "assets://Qupai/music/chuangfeng");
                    qupaiService.addMusic(4, "Early days", "assets://Qupai/music/Early days");
                    qupaiService.addMusic(5, "Faraway", "assets://Qupai/music/Faraway");
                }
                startRecordActivity(minDuration, maxDuration);
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.v("view", "失败:" + msg);
                dismissProgress();
                qupaiInit = true;
            }
        });
    }


    private void startRecordActivity(int minDuration, int maxDuration) {

        // A null service means the SDK is not ready: the first time this starts qupaiInit, and
        // later calls only show a tip.
        QupaiService qupaiService = AlibabaSDK.getService(QupaiService.class);
        if (qupaiService == null) {
            if (!qupaiInit) {
                qupaiInit(minDuration, maxDuration);
            } else {
                Tips.with(webView).text("插件没有初始化，无法获取 QupaiService").show();
            }
        } else {
            //视频设定其他参数
            MovieExportOptions movieOptions = new MovieExportOptions.Builder()
                    .configureMuxer("movflags", "+faststart")
                    .configureMuxer("An invalid option", "generates a warning and is ignored.")
                    .build();

            // Records with the page's minimum and maximum durations, the minimum bitrate and the
            // faststart muxer flag; the result returns under REQUEST_VIDEO.
            VideoSessionCreateInfo info = new VideoSessionCreateInfo.Builder()
                    .setOutputDurationLimit(maxDuration)
                    .setOutputDurationMin(minDuration)
                    .setOutputVideoBitrate(Contant.MIN_BITRATE)
                    .setHasImporter(true)
                    .setHasEditorPage(true)
                    .setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                    .setBeautyProgress(80)
                    .setBeautySkinOn(true)
                    .setBeautySkinViewOn(true)
                    .setMovieExportOptions(movieOptions)
                    .build();
            qupaiService.initRecord(info);
            qupaiService.hasMroeMusic(null);
            // The recording guide is shown only while the SHOW_RECORD_GUIDE preference is true;
            // the preference is set false right after this call, even if starting the page fails.
            qupaiService.showRecordPage(getActivity(), REQUEST_VIDEO, Prefs.with(context).getBoolean("SHOW_RECORD_GUIDE", true), new FailureCallback() {
                @Override
                public void onFailure(int code, String msg) {
                    Tips.with(webView).text("无法启动视频录制").show();
                }
            });
            Prefs.with(context).save("SHOW_RECORD_GUIDE", false);
        }
    }

    /**
     * Marks the application as logged in before JsonJump.exec acts on the parsed JSON.
     */
    public void open(String jsonData) {
        ((OolaApplication) getActivity().getApplication()).setLogin(true);
        JsonJump.exec(getActivity(), JsonStr.from(jsonData));
    }
}

package com.ixsaza.shike.fragments;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.ixsaza.AppTest;
import com.ixsaza.chat.ChatActivity;
import com.ixsaza.chat.ChatService;
import com.ixsaza.greendao.model.BlackMe;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.greendao.model.TaskBean;
import com.ixsaza.model.User;
import com.ixsaza.qingwanke.R;
import com.ixsaza.qingwanke.wxapi.WXEntryActivity;
import com.ixsaza.qingwanke.wxapi.WXPayEntryActivity;
import com.ixsaza.shike.activities.GoodsDetailActivity;
import com.ixsaza.shike.activities.ImageActivity;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.activities.QrcodeActivity;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.api.JS;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.service.HeartService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives WebViewActivity and its WebViewFragment through the JS bridge object that pages script
 * against. Each test logs in and opens a server page with open(), which stores the activity,
 * fragment and bridge in fields. Opening a second page replaces those fields, so later calls
 * target the newest page. Tests call bridge methods as page script would. They then check the
 * started intents, dialogs, toasts, database rows and server state, and the javascript: URLs the
 * fragment loads back into the WebView.
 */
public class WebViewFragmentTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebViewActivity activity;
    private WebViewFragment page;
    private JS js;

    /** Opens a server page as the app's callers do and returns the system WebView under the X5 one. */
    private WebView open(String query) {
        // Goes through the same static open call the app uses: a JSON string with url, title and
        // back.
        WebViewActivity.open(app, JsonStr.on().add("url", Oola.with(app).genUrl(query)).add("title", "").add("back", true).str());
        // The started intent is taken from the application's queue and used to start the activity
        // for real.
        activity = start(WebViewActivity.class, shadowOf(app).getNextStartedActivity());
        page = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        WebView web = (WebView) page.getWebView().getView();
        // Robolectric keeps the object added under the name "JS", so tests call the bridge
        // directly without running page script.
        js = (JS) shadowOf(web).getJavascriptInterface("JS");
        return web;
    }

    private String waitForJs(final WebView web, final String prefix) {
        // Callers pass a longer prefix when a call to the same page function may already be the
        // last loaded URL. The wait then ends only on the newer call.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:" + prefix));
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The last start of the given service. */
    private Intent startedService(String cls) {
        Intent last = null;
        // Drains the whole started-service queue and keeps the last start of the given class, or
        // null if there is none. Later reads of the queue start out empty.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            last = i.getComponent().getClassName().equals(cls) ? i : last;
        }
        return last;
    }

    private String urlOf(Intent i) {
        // Pages are opened with a JSON string extra, and its url field holds the address.
        return JsonStr.from(i.getStringExtra(WebViewFragment.EXTRA_DATA)).get("url").getAsString();
    }

    @Test
    public void pageHostInterceptsLinksAndRetriesAfterTimeout() {
        login();
        WebView web = open("&c=Task&a=htFreeCom&wid=1");
        assertEquals(Oola.with(app).genUrl("&c=Task&a=htFreeCom&wid=1"), shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link on the custom app scheme is mapped to the same query on the app's server and
        // opened in a new WebViewActivity.
        assertTrue(client.shouldOverrideUrlLoading(web, "com.example.app://web/api.php?c=Task&a=htMyTask&fmid=10002"));
        assertEquals(Oola.with(app).genUrl("&c=Task&a=htMyTask&fmid=10002"), urlOf(nextStarted(activity)));
        // Links to the app's own server URL are not overridden and load in place.
        assertFalse(client.shouldOverrideUrlLoading(web, Oola.with(app).genUrl("&c=Task&a=htMyTask")));
        // Other web links are handed to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/item"));
        Intent other = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://www.example.org/item", other.getDataString());
        // With activity checking on, Robolectric throws when a start resolves to nothing, so the
        // external market link must be handled without such a throw escaping.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "com.example.app://web/external?url=market://details?id=com.example.trial.game"));
        shadowOf(app).checkActivities(false);

        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        // Thirty seconds with no onPageFinished trips the page timeout: the reload view shows and
        // the web view is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        View reload = activity.findViewById(R.id.v_reload);
        assertTrue(reload.isShown());
        assertEquals(View.INVISIBLE, page.getWebView().getVisibility());
        reload.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // A new start followed by a finish restores the web view and hides the csv view.
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.getWebView().getVisibility());
        assertFalse(activity.findViewById(R.id.csv).isShown());
    }

    @Test
    public void dialogsAndPageChrome() {
        login();
        WebView web = open("&c=Task&a=htFreeCom&wid=1");
        js.showDialog("邀请好友完成任务,你得2元", JS.TYPE_INVITE);
        // button2 of the invite dialog opens the htInvite page.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        Intent invite = nextStarted(activity);
        assertEquals(Oola.with(app).genUrl(M.htInvite), urlOf(invite));

        js.showModal("{\"type\":0,\"title\":\"拉黑\",\"message\":\"确定拉黑?\",\"actions\":[{\"type\":0,\"title\":\"取消\"},"
                + "{\"type\":1,\"title\":\"确定\",\"action\":{\"callback\":\"doBlack\"}}]}");
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("javascript:doBlack();", shadowOf(web).getLastLoadedUrl());
        js.showModal("{\"type\":1,\"title\":\"举报\",\"actions\":[{\"type\":0,\"title\":\"取消\"},"
                + "{\"type\":1,\"title\":\"广告\",\"action\":{\"callback\":\"onAd\"}},{\"type\":1,\"title\":\"骚扰\",\"action\":{\"callback\":\"onHarass\"}}]}");
        shadowOf(Looper.getMainLooper()).idle();
        // A type 1 modal becomes a list dialog. Item 1 gives onHarass, not onAd, so only type 1
        // actions are listed: index 0 is 广告 and index 1 is 骚扰.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("javascript:onHarass();", shadowOf(web).getLastLoadedUrl());

        js.showLotteryTitle("{\"nowDay\":\"20240310\",\"startDay\":7,\"endDay\":3}");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.rv_title);
        assertEquals(11, strip.getAdapter().getItemCount());
        // Clicking the first visible date cell sends that date to onEndSelectNav.
        strip.getChildAt(0).performClick();
        assertEquals("javascript:onEndSelectNav('20240308');", shadowOf(web).getLastLoadedUrl());

        js.copy("10003");
        assertEquals("10003", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        // Opened without title or back, so the back view stays GONE after the page loads.
        WebViewActivity.open(app, JsonStr.on().add("url", Oola.with(app).genUrl("&c=Fd&a=htInvite")).str());
        WebViewActivity plain = start(WebViewActivity.class, shadowOf(app).getNextStartedActivity());
        WebView bare = (WebView) ((WebViewFragment) plain.getSupportFragmentManager().findFragmentById(R.id.container)).getWebView().getView();
        shadowOf(bare).getWebViewClient().onPageFinished(bare, shadowOf(bare).getLastLoadedUrl());
        assertEquals(View.GONE, plain.findViewById(R.id.v_back).getVisibility());
    }

    @Test
    public void navigationOpensScreensAndRefreshesPages() {
        login();
        // The first page stays open in its own activity while a second one is opened.
        WebView first = open("&c=Task&a=htTaskList&type=14");
        WebViewActivity firstActivity = activity;
        open("&c=Task&a=htFreeCom&wid=1");
        // A url without a leading "&" gives the same genUrl address.
        js.open("{\"url\":\"c=Fd&a=htInvite\",\"title\":\"邀请好友\"}");
        assertEquals(Oola.with(app).genUrl("&c=Fd&a=htInvite"), urlOf(nextStarted(activity)));
        // Type 2 opens ChatActivity with a User parcel for the given uid.
        js.open("{\"type\":2,\"uid\":10002}");
        Intent chat = nextStarted(activity);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(10002, ((User) chat.getParcelableExtra("user")).getId());
        js.showProduct("{\"pid\":\"101\",\"code\":\"10001\"}");
        Intent goods = nextStarted(activity);
        assertEquals(GoodsDetailActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("10001", goods.getStringExtra("code"));
        // default is an index into imgs; it becomes the image screen's start position.
        js.showImg("{\"imgs\":[{\"url\":\"a.jpg\"},{\"url\":\"b.jpg\"}],\"default\":1}");
        Intent img = nextStarted(activity);
        assertEquals("b.jpg", img.getStringArrayExtra(ImageActivity.EXTRA_URLS)[1]);
        assertEquals(1, img.getIntExtra(ImageActivity.EXTRA_POSITION, 0));
        // The class is named by its full name, and data is passed on as a JSON string extra.
        js.startActivity("{\"android\":\"com.ixsaza.shike.activities.MyTaskActivity\",\"data\":{\"k\":1}}");
        assertEquals("{\"k\":1}", nextStarted(activity).getStringExtra("data"));

        // Refreshes whichever other open page has a=htTaskList, here the first one, by reloading
        // it.
        js.refresh("htTaskList");
        waitUntil(() -> shadowOf(first).getReloadInvocations() == 1);
        // ajaxRefresh calls the named script function in that page instead of reloading it, and
        // leaves its activity running.
        js.ajaxRefresh("{\"a\":\"htTaskList\",\"function\":\"reloadList\"}");
        assertEquals("javascript:reloadList();", waitForJs(first, "reloadList"));
        assertFalse(firstActivity.isFinishing());
    }

    @Test
    public void shareReportsTheChannelToThePage() {
        login();
        WebView web = open("&c=Fd&a=htInvite");
        // ext is echoed back in the share callback, so the assert can check it arrives intact.
        String share = JsonStr.on().add("title", "一起来赚").add("content", "填写邀请码领奖励").add("imgUrl", servers.api.fileUrl("start.png"))
                .add("url", servers.api.url()).add("callback", "onShare").add("ext", JsonStr.from("{\"inv\":" + Oola.mid + "}")).str();
        // Navigation mode with share data shows a share button in the activity's title bar.
        js.setNavigationMode(share);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView channels = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv);
        // Channel 0 reports success at once with type 3 and shows a toast.
        channels.performItemClick(null, 0, 0);
        assertEquals("javascript:onShare('{\"sta\":1,\"type\":3,\"ext\":{\"inv\":" + Oola.mid + "}}');", waitForJs(web, "onShare"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        js.share(share.replace("onShare", "onShared"));
        shadowOf(Looper.getMainLooper()).idle();
        channels = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv);
        // Channel 3 starts another activity. Building WXEntryActivity from that intent completes
        // the share, which is reported with type 2.
        channels.performItemClick(null, 3, 3);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The longer prefix skips the earlier onShare-style call and waits for the type 2 result.
        assertEquals("javascript:onShared('{\"sta\":1,\"type\":2,\"ext\":{\"inv\":" + Oola.mid + "}}');", waitForJs(web, "onShared('{\"sta\":1,\"type\":2"));
    }

    @Test
    public void appTrialTaskDownloadsTimesAndLaunches() throws Exception {
        login();
        WebView web = open("&c=Task&a=htTaskList&type=12");
        String apk = servers.api.url() + "/files/trial-game.apk";
        String task = "{\"fid\":\"801\",\"t\":\"开心消消乐\",\"pkg\":\"com.example.trial.game\",\"icon\":\"\",\"durl\":\"" + apk + "\",\"ptime\":180}";
        // monitorTask returns 1, queues the APK download, saves a TaskBean with the
        // DownloadManager id and starts HeartService.
        assertEquals(1, js.monitorTask(task));
        assertEquals("开心消消乐正在下载", ShadowToast.getTextOfLatestToast());
        TaskBean bean = TaskBean.queryByFid(new DaoMaster(new DaoMaster.DevOpenHelper(app, "notes-db", null).getWritableDatabase())
                .newSession().getTaskBeanDao(), "801");
        assertEquals(TaskBean.STATUS_NORMAL, (int) bean.getStatus());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(apk, shadowOf(shadowOf(dm).getRequest(bean.getDmId())).getUri().toString());
        assertTrue(startedService(HeartService.class.getName()) != null);
        // After the download is removed, the same task queues a fresh request under a new id,
        // which is read back from a new TaskBean query.
        dm.remove(bean.getDmId());
        assertEquals(1, js.monitorTask(task));
        TaskBean again = TaskBean.queryByFid(new DaoMaster(new DaoMaster.DevOpenHelper(app, "notes-db", null).getWritableDatabase())
                .newSession().getTaskBeanDao(), "801");
        assertEquals(apk, shadowOf(shadowOf(dm).getRequest(again.getDmId())).getUri().toString());

        // limitTime answers with the task's stored ptime, 180.
        js.limitTime("801");
        assertEquals("javascript:onEndLimitTime('180');", waitForJs(web, "onEndLimitTime"));
        // For a package not being monitored, the given ptime 120 is echoed back.
        js.getTaskTime("{\"pkg\":\"com.example.trial.weather\",\"ptime\":120}");
        assertEquals("javascript:onTaskTimeUpdate('120');", waitForJs(web, "onTaskTimeUpdate"));
        // For the monitored package, the stored 180 wins over the 120 passed in.
        js.getTaskTime("{\"pkg\":\"com.example.trial.game\",\"ptime\":120}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onTaskTimeUpdate('180');", shadowOf(web).getLastLoadedUrl());

        ComponentName game = new ComponentName("com.example.trial.game", "com.example.trial.game.Main");
        // Registers a launcher activity for the package so play can resolve and start it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        assertEquals(1, js.play("{\"pkg\":\"com.example.trial.game\",\"fid\":\"801\"}"));
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
        // The server should record a trial entry with an open field for the user.
        waitUntil(() -> me().list("trial").size() == 1 && me().list("trial").get(0).has("open"));
    }

    @Test
    public void pickedImageGoesToThePageAndUploadsToItsEndpoint() throws Exception {
        login();
        WebView web = open("&c=Task&a=htPubFree");
        // fileLimit becomes the picker's max_select_count extra.
        js.selectFile("{\"type\":0,\"callBack\":\"onFiles\",\"fileLimit\":3}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, pick.intent.getIntExtra("max_select_count", 0));
        File photo = new File(app.getFilesDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        // A real PNG file is written, so its bytes can later be compared with what the server
        // stored.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        // Strips the javascript:onFiles('…'); wrapper, leaving only the JSON argument.
        JsonObject files = JsonStr.from(waitForJs(web, "onFiles").replaceAll("^javascript:onFiles\\('|'\\);$", ""));
        assertEquals(1, files.get("fileCount").getAsInt());
        assertEquals(photo.getPath(), files.getAsJsonArray("file").get(0).getAsJsonObject().get("fileName").getAsString());

        // The uploaded form data goes to the endpoint named by c and a. The server's reply is
        // passed to onUp.
        js.uploadFile("{\"c\":\"Task\",\"a\":\"freePub\",\"type\":\"0\",\"callBack\":\"onUp\",\"sectionMaxSize\":1048576,"
                + "\"data\":{\"tit\":\"拍一张街景\",\"con\":\"拍照上传\",\"m\":\"1\",\"n\":\"5\",\"type\":0},\"file\":[{\"fileName\":\"" + photo.getPath() + "\"}]}");
        JsonObject answer = JsonStr.from(waitForJs(web, "onUp").replaceAll("^javascript:onUp\\('|'\\);$", ""));
        assertEquals(1, answer.get("code").getAsInt());
        List<JsonObject> tasks = servers.state.list("tasks");
        JsonObject created = tasks.get(tasks.size() - 1);
        assertEquals(answer.getAsJsonObject("body").get("wid").getAsInt(), created.get("id").getAsInt());
        assertEquals(Oola.mid, created.get("mid").getAsInt());
        String saved = created.getAsJsonArray("files").get(0).getAsJsonObject().get("url").getAsString();
        // The server stores files under the last path segment of the returned URL, and they must
        // match the photo byte for byte.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(photo.toPath()), servers.state.files.get(saved.substring(saved.lastIndexOf('/') + 1))));
        // The task list is shared with the stub server, so it is changed while holding the
        // servers.state lock.
        synchronized (servers.state) {
            tasks.remove(created);
        }

        // Video playback is handed to an ACTION_VIEW intent for the saved URL.
        js.startPlay("{\"type\":\"video\",\"playurl\":\"" + saved + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(saved, play.getDataString());
    }

    @Test
    public void commentGoesToThePageChosenEndpoint() {
        login();
        WebView web = open("&c=Task&a=htFreeCom&wid=1");
        js.sendComment("{\"url\":\"\",\"c\":\"Task\",\"a\":\"freeCom\",\"wid\":1,\"hint\":\"说点什么吧\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = (EditText) dialog.findViewById(R.id.et_comment);
        assertEquals("说点什么吧", text.getHint().toString());
        text.setText("奖励到账了");
        dialog.findViewById(R.id.v_publish).performClick();
        // The typed text comes back as a double-quoted JSON string, after a '1' success flag.
        assertEquals("javascript:onEndSendComment('1',\"奖励到账了\");", waitForJs(web, "onEndSendComment"));
        assertFalse(dialog.isShowing());
        JsonObject saved = servers.state.list("freeCom").get(servers.state.list("freeCom").size() - 1);
        assertEquals("奖励到账了", saved.get("con").getAsString());
        assertEquals(Oola.mid, saved.get("mid").getAsInt());

        // The test reuses the dialog and EditText from the first call, so sendComment must show
        // the same dialog instance again.
        js.sendComment("{\"url\":\"\",\"c\":\"Task\",\"a\":\"freeCom\",\"wid\":99}");
        shadowOf(Looper.getMainLooper()).idle();
        text.setText("还有名额吗");
        dialog.findViewById(R.id.v_publish).performClick();
        // The server's error for an unknown wid is reported with '0' and also shown as a toast.
        assertEquals("javascript:onEndSendComment('0',\"任务不存在\");", waitForJs(web, "onEndSendComment('0'"));
        assertEquals("任务不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeTaskTextReturnsToThePage() {
        login();
        WebView web = open("&c=Task&a=htPubFree");
        js.sendFreeTask();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View commit = dialog.findViewById(R.id.v_commit);
        ((EditText) dialog.findViewById(R.id.et_text)).setText("拍");
        // A single character leaves the commit button disabled.
        assertFalse(commit.isEnabled());
        ((EditText) dialog.findViewById(R.id.et_text)).setText("拍一张'街景'\n上传");
        commit.performClick();
        // Single quotes become double quotes and the newline becomes <br/>, so the text fits
        // inside the single-quoted script argument.
        assertEquals("javascript:onEndSendFreeTask('拍一张\"街景\"<br/>上传');", shadowOf(web).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void paymentGoesToTheBillingStandInAndStaysUnpaid() throws Exception {
        login();
        // The me page is opened first, so the test can check that it is told to refresh after
        // payment.
        WebView mePage = open("&c=Mb&a=htMe");
        WebView web = open("&c=Pt&a=htRecharge&action=3");
        ApiServer.Call call = new ApiServer.Call();
        call.user = me();
        call.data = JsonStr.from("{\"m\":6,\"channel\":\"wx\"}");
        String charge;
        synchronized (servers.state) {
            // The charge is made by calling the server handler directly, holding the shared state
            // lock.
            charge = servers.api.call("Pt", "recharge", call).toString();
        }
        double balance = me().num("pt_m");
        js.payment(JsonStr.on().add("json", charge).add("callback", "onPay").str());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(charge, pay.intent.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
        WXPayEntryActivity billing = Robolectric.buildActivity(WXPayEntryActivity.class, pay.intent).setup().get();
        // The result activity's code and data are fed back as the payment result.
        shadowOf(activity).receiveResult(pay.intent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        // A cancelled payment reports failure to the page, and the order keeps sta 0 with an
        // unchanged balance.
        assertEquals("javascript:onPay('{\"success\":false,\"error\":\"用户取消支付\"}');", shadowOf(web).getLastLoadedUrl());
        assertEquals("javascript:doUpdateInfo();", shadowOf(mePage).getLastLoadedUrl());
        List<JsonObject> orders = me().list("recharge");
        assertEquals(0, orders.get(orders.size() - 1).get("sta").getAsInt());
        assertEquals(balance, me().num("pt_m"), 0);
    }

    @Test
    public void sessionRelogsInAndSignsPageRequests() {
        login();
        WebView web = open("&c=Pt&a=htRecharge&action=3");
        String old = Oola.skey;
        synchronized (servers.state) {
            // Giving the user a new server token makes the client's skey stale.
            me().skey = servers.state.token();
        }
        // userInvalid logs in again and stores the new skey. It then clears history and reloads
        // the page with a URL built from the new key.
        js.userInvalid("{\"code\":2,\"msg\":\"登录已失效\"}");
        waitUntil(() -> !Oola.skey.equals(old));
        assertEquals(me().skey, Oola.skey);
        assertEquals(Oola.with(app).genUrl("&c=Pt&a=htRecharge&action=3"), shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        // The same page URL without the skey parameter, to which the test appends skey itself.
        String page = Oola.with(app).genUrl("&c=Pt&a=htRecharge&action=3").replace("&skey=" + Oola.skey, "");
        web.loadUrl(page + "&skey=" + Oola.skey);
        final String second = Oola.skey;
        synchronized (servers.state) {
            me().skey = servers.state.token();
        }
        js.userInvalid("{\"code\":2,\"msg\":\"登录已失效\"}");
        waitUntil(() -> !Oola.skey.equals(second));
        // After a second relogin, the current URL is reloaded with only the skey value swapped.
        assertEquals(page + "&skey=" + Oola.skey, shadowOf(web).getLastLoadedUrl());

        // getFFapi returns the given parameters plus an ffapi object holding the user's mid and
        // current skey.
        js.getFFapi("{\"c\":\"Pt\",\"a\":\"recharge\",\"m\":6,\"callback\":\"onSigned\"}");
        JsonObject signed = JsonStr.from(waitForJs(web, "onSigned").replaceAll("^javascript:onSigned\\('|'\\);$", ""));
        assertEquals(6, signed.get("m").getAsInt());
        assertEquals("" + me().mid, signed.getAsJsonObject("ffapi").get("mid").getAsString());
        assertEquals(me().skey, signed.getAsJsonObject("ffapi").get("skey").getAsString());
    }

    @Test
    public void pageMessageGoesThroughTheChatServerBackToThePage() {
        login();
        final WebView web = open("&c=Task&a=htFreeCom&wid=1");
        final ServiceController<ChatService>[] chat = new ServiceController[1];
        // Each pass starts every queued ChatService start on one service instance, built on first
        // use. It is true once the chat server sees this user online.
        final Check delivered = () -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                if (i.getComponent().getClassName().equals(ChatService.class.getName())) {
                    chat[0] = chat[0] != null ? chat[0] : Robolectric.buildService(ChatService.class, i).create();
                    chat[0].withIntent(i).startCommand(0, 1);
                }
            }
            return servers.chat.online.containsKey(Oola.mid);
        };
        waitUntil(delivered);
        try {
            // The message is sent to the user's own id, so the server pushes it back to this page
            // through onPush.
            js.emit("{\"toid\":" + Oola.mid + ",\"ext_webid\":\"wid=1\",\"ext_cb\":\"onPush\",\"n\":2}");
            waitUntil(() -> delivered.ok() && shadowOf(web).getLastLoadedUrl().startsWith("javascript:onPush("));
            // JSONTokener reads the script argument as a JSON value and gives back its text for
            // Gson.
            JsonObject push = JsonStr.from(new org.json.JSONTokener(shadowOf(web).getLastLoadedUrl().replaceAll("^javascript:onPush\\(|\\);$", ""))
                    .nextValue().toString());
            assertEquals("js", push.get("type").getAsString());
            assertEquals(2, push.get("n").getAsInt());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        } finally {
            // Destroys the service even if an assert fails.
            chat[0].destroy();
        }
    }

    @Test
    public void qrcodeScanAndLocalBlacklist() {
        login();
        WebView web = open("&c=Fd&a=htInvite");
        // Adds a camera so scanQrcode finds one and opens the scanner.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        js.scanQrcode();
        assertEquals(QrcodeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The scan result arrives as a broadcast and reaches the page as a JSON-quoted string.
        app.sendBroadcast(new Intent(QrcodeActivity.BROADCAST_QRCODE).putExtra(QrcodeActivity.EXTRA_QRCODE, "邀请码:10001"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onScanQrcode(\"邀请码:10001\");", shadowOf(web).getLastLoadedUrl());

        // add and del insert and remove the user in the local BlackMe table.
        js.blackUser("{\"tmid\":10002,\"type\":\"add\"}");
        com.ixsaza.greendao.model.BlackMeDao dao = new DaoMaster(new DaoMaster.DevOpenHelper(app, "notes-db", null).getWritableDatabase())
                .newSession().getBlackMeDao();
        assertTrue(BlackMe.isHave(dao, 10002));
        js.blackUser("{\"tmid\":10002,\"type\":\"del\"}");
        assertFalse(BlackMe.isHave(dao, 10002));
    }

    @Test
    public void offlinePackageServesPagesFromLocalCopies() throws Exception {
        Intent main = login();
        // Starting MainActivity downloads the offline package into files/website and records its
        // manifest under json in jsk2.web.
        start(MainActivity.class, main);
        final File copy = new File(app.getFilesDir(), "website/pt/recharge.html");
        waitUntil(() -> copy.exists() && app.getSharedPreferences("jsk2.web", Context.MODE_PRIVATE).contains("json"));
        assertTrue(new String(Files.readAllBytes(copy.toPath()), "UTF-8").contains("JS.getFFapi"));
        String remote = Oola.with(app).genUrl("&c=Pt&a=htRecharge&action=3");
        WebView web = open("&c=Pt&a=htRecharge&action=3");
        assertEquals("file://" + copy.getPath() + remote.substring(remote.indexOf('?')), shadowOf(web).getLastLoadedUrl());
        js.getFFapi("{\"c\":\"Pt\",\"a\":\"recharge\",\"m\":30,\"callback\":\"onSigned\"}");
        assertTrue(waitForJs(web, "onSigned").contains("\"m\":30"));
    }
}

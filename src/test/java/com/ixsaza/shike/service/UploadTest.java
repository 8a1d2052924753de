/*
 * Robolectric tests of uploads in sections. The web page's JS uploadFile call hands a 40000-byte
 * WAV to UploadService, which sends it to the stub server and tracks it as an UploadBean. deliver
 * plays the system's part by routing each UploadService start intent to one ServiceController. The
 * tests call it after every step that starts the service. Checks read the service's task list, the
 * tasks and files the stub server stored, the saved preferences, the floating bubble and the rows
 * of UploadTaskActivity's list. One test follows a successful upload through the bubble to the
 * result page. The other covers a refused connection that is resumed, a cancelled resume, and a
 * section rejected for an unknown task id.
 */
package com.ixsaza.shike.service;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.ixsaza.AppTest;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.UploadTaskActivity;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.api.JS;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.fragments.WebViewFragment;
import com.ixsaza.shike.models.UploadBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.Random;

import stubs.server.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first UploadService intent and reused afterwards, so every start reaches the
     * same instance.
     */
    private ServiceController<UploadService> service;
    /**
     * Start id counter, incremented before each onStartCommand, so ids run 1, 2, 3 and so on.
     */
    private int starts;

    /** A recording the page hands to uploadFile: bigger than sectionMaxSize, so it goes to UploadService in sections. */
    private File upload(String title, String extra) throws Exception {
        // Opens the free-publish page so its JS bridge can receive the upload call.
        WebViewActivity.open(app, JsonStr.on().add("url", Oola.with(app).genUrl("&c=Task&a=htPubFree")).add("title", "").str());
        WebViewActivity page = start(WebViewActivity.class, shadowOf(app).getNextStartedActivity());
        WebViewFragment f = (WebViewFragment) page.getSupportFragmentManager().findFragmentById(R.id.container);
        WebView web = (WebView) f.getWebView().getView();
        // 40000 random bytes, twice the sectionMaxSize of 20000 passed below, so the file goes up
        // in sections. Random content makes the byte comparison with the server's copy meaningful.
        byte[] b = new byte[40000];
        new Random().nextBytes(b);
        // The file is named after the title, so each upload in a test has its own file in the
        // external cache.
        File wav = new File(app.getExternalCacheDir(), title + ".wav");
        FileOutputStream out = new FileOutputStream(wav);
        out.write(b);
        out.close();
        ((JS) shadowOf(web).getJavascriptInterface("JS")).uploadFile("{\"c\":\"Task\",\"a\":\"freePub\",\"type\":\"1\",\"callBack\":\"onUp\","
                + "\"sectionMaxSize\":20000,\"sectionSingleSize\":16384,\"file\":[{\"fileName\":\"" + wav.getPath() + "\"}],\"data\":{\"tit\":\""
                + title + "\",\"con\":\"录音\",\"m\":\"1\",\"n\":\"3\",\"type\":1,\"uploadtitle\":\"" + title + "\"" + extra + "}}");
        // The page callback onUp receives code 302 once the file is handed off. The wait ends when
        // that javascript: URL is the WebView's last load.
        waitUntil(() -> ("javascript:onUp('{\"code\":302}');").equals(shadowOf(web).getLastLoadedUrl()));
        deliver();
        return wav;
    }

    /** Hands the intents the app sent to UploadService to one running service, as the system does. */
    private void deliver() {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            // Started services other than UploadService are skipped.
            if (!i.getComponent().getClassName().equals(UploadService.class.getName())) continue;
            if (service == null) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = i.getComponent();
                // The service is listed as running in the shadow ActivityManager before it is
                // created.
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
                service = Robolectric.buildService(UploadService.class, i).create();
            }
            // onStartCommand is called for every intent, the first included, because create alone
            // does not deliver the intent.
            service.get().onStartCommand(i, 0, ++starts);
        }
    }

    private UploadBean task(String title) {
        // Returns the first entry with that title, or null once the service has dropped it.
        for (UploadBean b : UploadService.getAllTaskList()) if (title.equals(b.getTitle())) return b;
        return null;
    }

    private JsonObject created(String title) {
        for (JsonObject t : servers.state.list("tasks")) if (title.equals(State.str(t, "tit"))) return t;
        return null;
    }

    private byte[] createdFile(String title) {
        // The server stores file bytes under the last path segment of the first file url it
        // recorded for the task.
        String url = created(title).getAsJsonArray("files").get(0).getAsJsonObject().get("url").getAsString();
        return servers.state.files.get(url.substring(url.lastIndexOf('/') + 1));
    }

    private View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (title.equals(((TextView) v.findViewById(R.id.tv_title)).getText().toString())) return v;
        }
        throw new AssertionError("no row " + title);
    }

    private String status(RecyclerView list, String title) {
        // Lays the list out at 480x800 so RecyclerView binds rows. Without this, getChildCount is
        // 0 and row finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return ((TextView) row(list, title).findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void bigRecordingGoesUpInSectionsAndTheBubbleOpensTheResult() throws Exception {
        login();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, WebViewActivity.class);
        // The top task is this app's WebViewActivity while the upload runs.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
        File wav = upload("街头录音", "");
        waitUntil(() -> task("街头录音").status == UploadBean.STATUS_SUCCESS);
        assertArrayEquals(java.nio.file.Files.readAllBytes(wav.toPath()), createdFile("街头录音"));
        assertEquals(Oola.mid, created("街头录音").get("mid").getAsInt());
        int wid = created("街头录音").get("id").getAsInt();
        assertEquals(wid, task("街头录音").wid);
        // Progress is saved as JSON under "tasks" in the com.qingwanke.upload.task preferences. A
        // finished entry stores status 3 followed by the server's wid.
        String saved = app.getSharedPreferences("com.qingwanke.upload.task", Context.MODE_PRIVATE).getString("tasks", "");
        assertTrue(saved.contains("\"status\":3,\"wid\":" + wid));

        // One second of main-looper time lets the bubble overlay appear.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        View bubble = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Keeps the last window view that contains a waveLoadingView.
            bubble = v.findViewById(R.id.waveLoadingView) != null ? v : bubble;
        }
        assertEquals(View.VISIBLE, bubble.getVisibility());
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms later, moving 2 px and 1 px, make a tap.
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 12, 11, 0));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(UploadTaskActivity.class.getName(), open.getComponent().getClassName());
        // The top task now names UploadTaskActivity, as it would after the tap.
        top.topActivity = open.getComponent();
        UploadTaskActivity tasks = start(UploadTaskActivity.class, open);
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Once the task screen is open, the bubble is hidden.
        assertEquals(View.GONE, bubble.getVisibility());
        RecyclerView list = (RecyclerView) tasks.findViewById(R.id.rv_task);
        assertEquals("上传成功, 点击查看", status(list, "街头录音"));
        // Clicking a successful row opens the result page for its wid and finishes the task
        // screen.
        row(list, "街头录音").performClick();
        String url = JsonStr.from(shadowOf(tasks).getNextStartedActivity().getStringExtra(WebViewFragment.EXTRA_DATA)).get("url").getAsString();
        assertEquals(Oola.with(app).genUrl("&c=Task&a=htFreeCom&wid=" + wid), url);
        assertTrue(tasks.isFinishing());
        // A newly created UploadService must still report the finished task with its wid.
        Robolectric.buildService(UploadService.class).create();
        assertEquals(UploadBean.STATUS_SUCCESS, task("街头录音").status);
        assertEquals(wid, task("街头录音").wid);
    }

    @Test
    public void interruptedUploadResumesAndARejectedSectionFails() throws Exception {
        login();
        String base = Oola.BASE_URL;
        // Loopback port 1 refuses the connection, so this upload fails. BASE_URL is restored
        // before the next upload.
        Oola.BASE_URL = "http://127.0.0.1:1/api.php";
        File wav = upload("断网录音", "");
        waitUntil(() -> task("断网录音").status == UploadBean.STATUS_FAILED);
        Oola.BASE_URL = base;
        // tid 99999 is unknown to the stub server, so the server rejects this upload's section.
        upload("错任务录音", ",\"tid\":99999");
        waitUntil(() -> task("错任务录音").status == UploadBean.STATUS_FAILED);
        // No section with tid 99999 is stored by the server.
        for (JsonObject s : servers.state.list("sections")) assertFalse(State.str(s, "tid").equals("99999"));

        UploadTaskActivity tasks = start(UploadTaskActivity.class, new Intent(app, UploadTaskActivity.class));
        deliver();
        RecyclerView list = (RecyclerView) tasks.findViewById(R.id.rv_task);
        // A refused connection leaves the task resumable and shows the file size, 40000 bytes as
        // 0.04MB. A rejected section shows a failure with its reason.
        assertEquals("上传中断, 点击重新上传 (0.04MB)", status(list, "断网录音"));
        assertEquals("上传失败(任务不存在)", status(list, "错任务录音"));
        row(list, "错任务录音").performClick();
        // Clicking the rejected row starts no service.
        assertEquals(null, shadowOf(app).getNextStartedService());

        row(list, "断网录音").performClick();
        deliver();
        // Cancelling during the resume stops it once one section id is recorded, and the row goes
        // back to interrupted.
        row(list, "断网录音").findViewById(R.id.iv_cancel).performClick();
        waitUntil(() -> !task("断网录音").uploading);
        assertEquals(1, task("断网录音").sectionIds.size());
        assertTrue(status(list, "断网录音").startsWith("上传中断"));
        row(list, "断网录音").performClick();
        deliver();
        // The second resume finishes, and the server's file must equal the whole original.
        waitUntil(() -> task("断网录音").status == UploadBean.STATUS_SUCCESS);
        assertArrayEquals(java.nio.file.Files.readAllBytes(wav.toPath()), createdFile("断网录音"));

        // Cancelling the rejected task opens a confirmation dialog. Its NEGATIVE button removes
        // the task from the service list and from the saved preferences.
        row(list, "错任务录音").findViewById(R.id.iv_cancel).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(null, task("错任务录音"));
        String saved = app.getSharedPreferences("com.qingwanke.upload.task", Context.MODE_PRIVATE).getString("tasks", "");
        assertFalse(saved.contains("错任务录音"));
    }
}

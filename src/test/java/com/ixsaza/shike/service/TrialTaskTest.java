/*
 * Robolectric tests of trial tasks, where the user downloads an app, installs it and keeps it in
 * front for a set time to earn a reward. The first test starts with the page's JS monitorTask call
 * and goes through DownloadManager completion, the install prompt, and the package added and
 * removed broadcasts. It checks the TaskBean row in the greenDAO database at each step. The other
 * tests use runInFront to fake an installed task app on top and start HeartService. They then wait
 * for the stub server and the database to show the outcome: a reward credited, a late reply
 * leaving the next task alone, or an invalid task dropped. Before each of these tests, timing
 * waits for any earlier HeartService thread to end.
 */
package com.ixsaza.shike.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixsaza.AppTest;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.greendao.model.TaskBean;
import com.ixsaza.greendao.model.TaskBeanDao;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.api.JS;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.fragments.WebViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

import stubs.server.ApiServer;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrialTaskTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private TaskBeanDao dao() {
        // Each call opens a new DaoSession on "notes-db", so reads are not answered from an
        // earlier session's entity cache and see what the app code wrote since.
        return new DaoMaster(new DaoMaster.DevOpenHelper(app, "notes-db", null).getWritableDatabase()).newSession().getTaskBeanDao();
    }

    /** Delivers a package broadcast to the receivers the manifest registers for it (Robolectric drops their data scheme). */
    private void broadcast(String action, String pkg) {
        // The package name travels in a package: URI, the form that system package broadcasts use.
        Intent i = new Intent(action, Uri.parse("package:" + pkg));
        // Calls onReceive directly on the test thread, so the database change is already made when
        // broadcast returns.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(i)) r.onReceive(app, i);
    }

    @Test
    public void downloadedTaskApkInstallsAndInstallOrRemovalMovesTheTask() {
        login();
        // WebViewActivity.open only records a start intent. start then launches the activity, so
        // the WebView and its JS bridge exist.
        WebViewActivity.open(app, JsonStr.on().add("url", Oola.with(app).genUrl("&c=Task&a=htTaskList&type=12")).add("title", "").str());
        WebViewActivity page = start(WebViewActivity.class, shadowOf(app).getNextStartedActivity());
        // The object registered as "JS" is called directly, as the page script would call it, with
        // fid 801, the package name, a download url on the stub API server and ptime 180.
        WebView web = (WebView) ((WebViewFragment) page.getSupportFragmentManager().findFragmentById(R.id.container)).getWebView().getView();
        ((JS) shadowOf(web).getJavascriptInterface("JS")).monitorTask("{\"fid\":\"801\",\"t\":\"开心消消乐\",\"pkg\":\"com.example.trial.game\","
                + "\"icon\":\"\",\"durl\":\"" + servers.api.url() + "/files/trial-game.apk\",\"ptime\":180}");
        // The test then finds the DownloadManager request through the download id that the stored
        // TaskBean holds.
        TaskBean bean = TaskBean.queryByFid(dao(), "801");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is marked successful before the completion broadcast, so that broadcast
        // reports a finished download.
        shadowOf(shadowOf(dm).getRequest(bean.getDmId())).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo apk = new PackageInfo();
        apk.packageName = "com.example.trial.game";
        String path = "local file name not implemented";
        // Archive lookups for this path now return the trial package. The test expects the bean to
        // keep this path as its local file name and the install intent to point at it.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, apk);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) bean.getDmId()));
        shadowOf(Looper.getMainLooper()).idle();
        // The row is read again through a new session because the receiver updated it after the
        // first query.
        bean = TaskBean.queryByFid(dao(), "801");
        assertEquals(TaskBean.STATUS_DOWNLOADED, (int) bean.getStatus());
        assertEquals(path, bean.getLocal_filename());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install prompt is an ACTION_VIEW of the file's absolute path with the APK MIME type.
        assertEquals(new java.io.File(path).getAbsolutePath(), install.getData().getPath());

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.trial.game");
        assertEquals(TaskBean.STATUS_INSTALLED, (int) TaskBean.queryByFid(dao(), "801").getStatus());
        String started = "";
        // Drains every started service intent and joins their short class names. The check below
        // therefore only needs HeartService to be the last one started.
        for (Intent s = shadowOf(app).getNextStartedService(); s != null; s = shadowOf(app).getNextStartedService()) started += s.getComponent().getShortClassName();
        assertTrue(started.endsWith("HeartService"));
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.trial.game");
        // PACKAGE_REMOVED deletes the task row instead of changing its status.
        assertNull(TaskBean.queryByFid(dao(), "801"));
    }

    /** Whether a HeartService timing thread (of an earlier test) still runs: one at a time, as on a device. */
    private static boolean timing() {
        // Scans the stack of every live thread. Any frame whose class name starts with
        // HeartService's name, nested classes included, counts as timing still running.
        for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : s) if (e.getClassName().startsWith(HeartService.class.getName())) return true;
        }
        return false;
    }

    /** An installed task app of the server's trial task fid, kept in front while HeartService times it. */
    private void runInFront(String fid, String pkg, boolean open) {
        // Waits until no HeartService frame is left, so two tests never time tasks at once.
        waitUntil(() -> !timing());
        login();
        // The server-side task has ptime 2 and reward m 0.8. Its sta is 1 when open and 0 when
        // taskNoLongerValidIsDropped wants it closed.
        servers.state.list("apps").add(ApiServer.obj("fid", fid, "t", "记账小助手", "pkg", pkg, "ptime", 2, "m", 0.8, "sta", open ? 1 : 0));
        // The local row is already STATUS_INSTALLED. Its two 2s match ptime, just as the 806 row
        // below uses 100 and its keep time starts at 100.
        dao().insert(new TaskBean(null, null, pkg, "", "记账小助手", fid, null, "", 1L, "", 2, 2, TaskBean.STATUS_INSTALLED));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(pkg, pkg + ".Main");
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // Fakes the device state: this app's process is cached in the background, and the task
        // package's Main activity is the top task.
        self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Arrays.asList(self));
        shadowOf(am).setTasks(Arrays.asList(top));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, HeartService.class);
        shadowOf(am).setServices(Arrays.asList(running));
        // HeartService is listed as running and then created and started directly with start id 1.
        Robolectric.buildService(HeartService.class).create().startCommand(0, 1);
    }

    /** Whether the overlay strip (TaskToast) shows the text. */
    private boolean overlay(String text) {
        // Walks every view the shadow WindowManager holds. It looks for a TextView with the chat
        // module's text id whose text matches exactly.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            View t = v.findViewById(com.ixsaza.chat.R.id.text);
            if (t instanceof TextView && ((TextView) t).getText().toString().equals(text)) return true;
        }
        return false;
    }

    @Test
    public void trialTimeInFrontCreditsTheReward() {
        runInFront("803", "com.example.trial.notes", true);
        // The balance is read before the task ends, so the reward is checked as a difference.
        double before = me().num("pt_m");
        // Waits for the countdown strip with one second left, then for the row to reach
        // STATUS_FINISHED.
        waitUntil(() -> overlay("0分1秒后获得奖励!"));
        waitUntil(() -> TaskBean.queryByFid(dao(), "803").getStatus() == TaskBean.STATUS_FINISHED);
        // 0.8 is the m given to the server for fid 803; the 0.001 tolerance absorbs double
        // rounding.
        assertEquals(before + 0.8, me().num("pt_m"), 0.001);
        // The newest income entry is the last in the list, and its txt must be the task title.
        JsonObject income = me().list("income").get(me().list("income").size() - 1);
        assertEquals("记账小助手", State.str(income, "txt"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first posted notification is checked, and its title must be the completion
        // text.
        assertEquals("任务完成!", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        waitUntil(() -> overlay("任务完成!"));
    }

    @Test
    public void aLateReportReplyLeavesTheNextTaskAlone() throws Exception {
        // Timing starts on fid 805 with ptime 2. A second task, 806 with ptime 100, is then added
        // as installed but not on top.
        runInFront("805", "com.example.trial.diary", true);
        servers.state.list("apps").add(ApiServer.obj("fid", "806", "t", "天气通", "pkg", "com.example.trial.weather", "ptime", 100, "m", 0.5, "sta", 1));
        dao().insert(new TaskBean(null, null, "com.example.trial.weather", "", "天气通", "806", null, "", 1L, "", 100, 100, TaskBean.STATUS_INSTALLED));
        try {
            // The completion of 805 is reported; its reply comes in only after the user has
            // switched to the other task's app and the timing has moved on to 806.
            waitUntil(() -> TaskBean.queryByFid(dao(), "805").getKeepTime() == 0);
            // After keep time reaches 0, this polls up to 300 times at 50 ms, about 15 s, until
            // 805's keep time drops below zero.
            for (int i = 0; i < 300 && TaskBean.queryByFid(dao(), "805").getKeepTime() >= 0; i++) Thread.sleep(50);
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName("com.example.trial.weather", "com.example.trial.weather.Main");
            // Only the top task is replaced; the process and service lists that runInFront set
            // stay as they were.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
            for (int i = 0; i < 300 && TaskBean.queryByFid(dao(), "806").getKeepTime() == 100; i++) Thread.sleep(50);
            // A keep time below its starting 100 shows that timing has moved on to 806 before
            // 805's report is answered.
            assertTrue(TaskBean.queryByFid(dao(), "806").getKeepTime() < 100);
            // The server has recorded 805 with sta 2 in the user's trial list once this returns.
            waitUntil(() -> me().list("trial").stream().anyMatch(r -> State.str(r, "fid").equals("805") && r.get("sta").getAsInt() == 2));
            // Runs the main looper twenty times with 50 ms pauses, about 1 s, so a reply handler
            // posted to it gets its turn.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // 806 must still be only installed: the reply for 805 must not finish the task now
            // being timed.
            assertEquals(TaskBean.STATUS_INSTALLED, (int) TaskBean.queryByFid(dao(), "806").getStatus());
        } finally {
            // Clears every TaskBean row even when an assertion above fails.
            dao().deleteAll();
        }
    }

    @Test
    public void taskNoLongerValidIsDropped() {
        // sta 0 makes the server treat fid 804 as no longer open.
        runInFront("804", "com.example.trial.closed", false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> TaskBean.queryByFid(dao(), "804") == null);
        // Dropping the task posts no notification, and the server's trial list never gets an entry
        // for 804.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        for (JsonObject r : me().list("trial")) assertEquals(false, State.str(r, "fid").equals("804"));
    }
}

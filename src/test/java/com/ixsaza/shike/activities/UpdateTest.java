/*
 * Exercises the app update flow: tests raise the version advertised in the stub server's seed
 * data, LoadingActivity then shows an update dialog, accepting it queues a DownloadManager
 * request, and a completed download leads to an ACTION_VIEW intent for the APK. installAfter
 * clears earlier starts, runs a step and waits for that install intent. Each test puts back the
 * seed values in finally, so other tests still see version 3.0.0 and type 1.
 */
package com.ixsaza.shike.activities;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.ixsaza.AppTest;
import com.ixsaza.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent installAfter(Runnable step) {
        // Earlier starts are cleared so only an intent started by this step can satisfy the wait.
        shadowOf(app).clearNextStartedActivities();
        step.run();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null && Intent.ACTION_VIEW.equals(shadowOf(app).peekNextStartedActivity().getAction()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        return install;
    }

    @Test
    public void newVersionIsDownloadedThenInstalled() {
        JsonObject update = servers.state.seed.getAsJsonObject("update");
        update.addProperty("ver", "3.0.1");
        try {
            final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("发现新版本", dialog.getTitleView().getText().toString());
            assertEquals("修复已知问题", dialog.getContentView().getText().toString());
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals(MainActivity.class.getName(), nextStarted(loading).getComponent().getClassName());

            String url = servers.api.url() + "/files/update.apk";
            // The download id is stored in prefs under a key built from the APK URL's hashCode,
            // with -1 when absent.
            long id = Prefs.with(app).getLong("UpdateDmId_" + url.hashCode(), -1);
            DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(url, shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
            // Marking the request successful makes the completion broadcast lead to the install
            // intent.
            shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            installAfter(() -> {
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                shadowOf(Looper.getMainLooper()).idle();
            });

            // On a second launch the APK is already downloaded, so accepting installs at once and
            // the request count stays at 1.
            installAfter(() -> {
                Robolectric.buildActivity(LoadingActivity.class).setup();
                // Waits for a dialog other than the first one, that is, the one shown by this new
                // launch.
                waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            });
            assertEquals(1, shadowOf(dm).getRequestCount());
        } finally {
            update.addProperty("ver", "3.0.0");
        }
    }

    @Test
    public void aForcedUpdateWaitsForItsDownloadOrExits() {
        JsonObject update = servers.state.seed.getAsJsonObject("update");
        update.addProperty("ver", "3.1.0");
        // Type 2 is the forced update: after accepting, the app stays on LoadingActivity instead
        // of moving to main, even three seconds later.
        update.addProperty("type", 2);
        try {
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            MaterialDialog accepted = (MaterialDialog) ShadowDialog.getLatestDialog();
            accepted.getActionButton(DialogAction.POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            assertEquals(1, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
            assertNull(shadowOf(loading).getNextStartedActivity());

            // Once that download is pending, a new launch offers only an exit, and tapping it
            // finishes LoadingActivity without starting anything.
            loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            waitUntil(() -> ShadowDialog.getLatestDialog() != accepted);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("退出", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
            dialog.getActionButton(DialogAction.NEGATIVE).performClick();
            assertTrue(loading.isFinishing());
            assertNull(shadowOf(loading).getNextStartedActivity());
        } finally {
            update.addProperty("ver", "3.0.0");
            update.addProperty("type", 1);
        }
    }
}

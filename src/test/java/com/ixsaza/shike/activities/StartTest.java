/*
 * Covers app start: login into the main tab bar and its EventBus-driven tab changes,
 * LoadingActivity's retry dialog when the lookup host is unreachable, and how Oola.post reports
 * envelope codes and server clock skew to its listener. Requests go to a stub server, and the post
 * helper blocks until the listener has filled the shared answer array.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.ixsaza.AppTest;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.ChatCountTipsEvent;
import com.ixsaza.shike.event.DoLotEvent;
import com.ixsaza.shike.event.DoTaskEvent;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void logsInAndShowsServerTabs() {
        Intent intent = login();
        // Oola's member id must match the stub server's logged-in user.
        assertEquals(Oola.mid, me().mid);
        MainActivity main = start(MainActivity.class, intent);
        LinearLayout bar = (LinearLayout) main.findViewById(R.id.tab_bar);
        assertEquals(5, bar.getChildCount());
        assertEquals("消息", ((TextView) bar.getChildAt(2).findViewById(R.id.tab_title)).getText().toString());
        // DoLotEvent selects tab 1 and DoTaskEvent tab 0.
        EventBus.getDefault().post(new DoLotEvent());
        assertTrue(bar.getChildAt(1).isSelected());
        EventBus.getDefault().post(new DoTaskEvent());
        assertTrue(bar.getChildAt(0).isSelected());
        EventBus.getDefault().post(new ChatCountTipsEvent(3));
        // The badge update is queued on the main looper, so it is drained before the badge is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", ((TextView) bar.getChildAt(2).findViewById(R.id.badge)).getText().toString());
    }

    @Test
    public void failedLookUpOffersRetryThatLogsIn() {
        // An unreachable lookup host makes LoadingActivity show the login-error dialog; the real
        // host is restored before Retry so that the retry reaches main.
        System.setProperty("lookup.host", "127.0.0.1:1");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getContentView().getText().toString().startsWith("登录异常"));
        System.setProperty("lookup.host", servers.lookupHost());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(loading).getComponent().getClassName());
    }

    /**
     * Slot 0 holds the listener's code and slot 1 its result; post() clears slot 0 so the wait
     * only ends on a new callback.
     */
    private final Object[] answer = new Object[2];

    private void post(M m) {
        answer[0] = null;
        Oola.with(RuntimeEnvironment.getApplication()).post(m, JsonStr.on().str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                answer[0] = code;
                answer[1] = result;
            }
        });
        waitUntil(() -> answer[0] != null);
    }

    @Test
    public void envelopeCodesReachTheListener() {
        login();
        post(M.me);
        // Code 1 is success and the body carries the user's data, while getRoomList answers 404
        // with a non-empty msg.
        assertEquals(1, answer[0]);
        assertEquals(me().str("nick"), ((JsonObject) answer[1]).getAsJsonObject("body").get("nick").getAsString());
        post(M.getRoomList);
        assertEquals(404, answer[0]);
        assertTrue(((JsonObject) answer[1]).get("msg").getAsString().length() > 0);
        // A one-hour server skew must show up in Oola.time_diff within five seconds; the finally
        // block resets it so later tests see no skew.
        servers.state.skew = 3600;
        try {
            post(M.me);
            assertEquals(1, answer[0]);
            assertTrue(Math.abs(Oola.time_diff - 3600) < 5);
        } finally {
            servers.state.skew = 0;
        }
    }
}

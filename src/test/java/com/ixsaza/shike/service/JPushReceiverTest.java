/*
 * Robolectric test of what happens when a push notification is opened. It broadcasts the
 * notification-opened intent with a JSON extra and checks which screen starts. With no app screen
 * open, a url push starts MainActivity as a new task, and MainActivity then opens a web page for
 * that url. Once MainActivity runs, a push of type 2 opens ChatActivity for the given uid.
 */
package com.ixsaza.shike.service;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixsaza.AppTest;
import com.ixsaza.chat.ChatActivity;
import com.ixsaza.model.User;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.fragments.WebViewFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class JPushReceiverTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void push(String extra) {
        // The category is the app's own package name, as the receiver's filter expects, and the
        // JSON payload travels in JPush's EXTRA_EXTRA.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, extra));
        // The broadcast only reaches the receiver when the main looper runs, so it is idled here
        // before callers read the started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openedPushStartsOrBringsTheMainScreenThatFollowsIt() {
        login();
        // Empties BaseActivity's static ACTIVITIES list so the push arrives while no app screen is
        // recorded as open.
        ReflectionHelpers.<List<?>>getStaticField(com.ixsaza.chat.BaseActivity.class, "ACTIVITIES").clear();
        push("{\"url\":\"c=Task&a=htFreeCom&wid=1\",\"title\":\"任务详情\"}");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity main = start(MainActivity.class, open);
        Intent page = shadowOf(main).getNextStartedActivity();
        // The page url is genUrl of the push's url value with a leading "&", read back from the
        // JSON in EXTRA_DATA.
        assertEquals(Oola.with(app).genUrl("&c=Task&a=htFreeCom&wid=1"),
                JsonStr.from(page.getStringExtra(WebViewFragment.EXTRA_DATA)).get("url").getAsString());

        push("{\"type\":2,\"uid\":10002}");
        // The second push is read from MainActivity's started activities, not the application's,
        // because MainActivity is now running.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(10002, ((User) chat.getParcelableExtra("user")).getId());
    }
}

package com.ixsaza;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixsaza.shike.activities.LoadingActivity;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.api.MobileData;
import com.ixsaza.shike.api.Oola;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import stubs.server.Servers;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in servers run in-process on loopback ports, the look-up
 * setting points at them, and the app logs in through its real start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Servers servers;
    private static Class<?> serversFor;

    public interface Check {
        boolean ok() throws Exception;
    }

    @Before
    public void startServers() throws Exception {
        // MobileData keeps the first Context it is given; each test has a new Application.
        Field data = MobileData.class.getDeclaredField("instance");
        data.setAccessible(true);
        data.set(null, null);
        // Each test class gets servers with fresh state.
        if (serversFor != getClass()) {
            if (servers != null) {
                servers.stop();
            }
            servers = Servers.startAll();
            serversFor = getClass();
        }
        System.setProperty("lookup.host", servers.lookupHost());
    }

    /** Runs the main looper (and its clock) until the check holds, for at most 15 s. */
    protected void waitUntil(Check check) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (check.ok()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The next activity the given one started, waiting for it. */
    protected Intent nextStarted(Activity from) {
        final ShadowActivity shadow = shadowOf(from);
        waitUntil(new Check() {
            public boolean ok() {
                return shadow.peekNextStartedActivity() != null;
            }
        });
        return shadow.getNextStartedActivity();
    }

    /** Starts the app as the launcher does; returns the intent LoadingActivity opens MainActivity with. */
    protected Intent login() {
        Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent main = nextStarted(loading);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /** Starts a screen with the intent its caller builds. */
    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The server's record of the logged-in user. */
    protected State.User me() {
        return servers.state.user(Oola.mid);
    }
}

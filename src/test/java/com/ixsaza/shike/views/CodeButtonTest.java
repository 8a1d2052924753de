/*
 * Robolectric test of CodeButton's countdown. A countdown started under the key "Test" carries
 * over to a new button with the same key on another screen. When the countdown ends, the button is
 * enabled again with its original text.
 */
package com.ixsaza.shike.views;

import android.app.Activity;

import com.ixsaza.qingwanke.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CodeButtonTest {

    private CodeButton open(Activity activity) {
        CodeButton button = new CodeButton(activity, null);
        button.setText("获取验证码");
        activity.setContentView(button);
        // Both buttons are given the same key, which is what lets the second one continue the
        // first one's countdown.
        button.init("Test", R.string.formatter_leave_seconds);
        return button;
    }

    @Test
    public void countsDownAcrossScreensThenEnablesAgain() {
        CodeButton button = open(Robolectric.setupActivity(Activity.class));
        button.start();
        assertFalse(button.isEnabled());
        assertTrue(button.getText().toString().contains("60秒"));
        // Twenty seconds pass on the main looper, leaving 40 of the 60.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);

        CodeButton reopened = open(Robolectric.setupActivity(Activity.class));
        assertFalse(reopened.isEnabled());
        assertTrue(reopened.getText().toString(), reopened.getText().toString().contains("40秒"));
        // The remaining 40 seconds run out, so the button is enabled again and shows its original
        // text.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertTrue(reopened.isEnabled());
        assertEquals("获取验证码", reopened.getText().toString());
    }
}

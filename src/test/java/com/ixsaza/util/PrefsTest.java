/*
 * Checks Prefs' stored JSON and feature-flag reads, including their defaults.
 */
package com.ixsaza.util;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void storedJsonAndFeatureFlagsReadBackWithDefaults() {
        Prefs p = Prefs.with(RuntimeEnvironment.getApplication());
        // A key that was never saved reads back as an empty object.
        assertEquals(0, p.getJson("UserProfile").size());
        p.save("FF", new JsonParser().parse("{\"inv\":1,\"pc\":true,\"wx\":0,\"ord\":\"1\"}").getAsJsonObject());
        assertTrue(p.getFFKey("inv", false));
        assertTrue(p.getFFKey("pc", false));
        assertTrue(p.getFFKey("ord", false));
        // getFFKey reads 1, true and "1" as on and 0 as off, and returns the default only for an
        // absent key.
        assertFalse(p.getFFKey("wx", true));
        assertTrue(p.getFFKey("absent", true));
        p.save("share_ext", "not json");
        // A stored string that is not JSON also reads back as an empty object.
        assertEquals(0, p.getJson("share_ext").size());
    }
}

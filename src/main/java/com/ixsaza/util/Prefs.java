/*
 * Wraps the default SharedPreferences of the application context behind typed save and get pairs,
 * each get returning the caller's default when the key is absent. JSON values are stored as their
 * text and parsed back by getJson, which getFFKey uses to read flags out of the object saved under
 * "FF". The value under "cusdid" has its own pair of accessors.
 */
package com.ixsaza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Prefs {

    private static Prefs instance;
    private final Context context;
    private final SharedPreferences sp;

    private Prefs(Context context) {
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * One instance is cached per application context; any other context, such as the new
     * Application each Robolectric test gets, replaces it. When ctx has no application context,
     * ctx itself is used.
     */
    public static synchronized Prefs with(Context ctx) {
        Context app = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new Prefs(app);
        }
        return instance;
    }

    public static Prefs with(Fragment fragment) {
        return with(fragment.getActivity());
    }

    /**
     * Every save uses apply(): reads see the value at once, while the disk write happens in the
     * background.
     */
    public void save(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void save(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void save(String key, float value) {
        sp.edit().putFloat(key, value).apply();
    }

    public void save(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void save(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    /**
     * Stored as its JSON text, so getJson can parse it back; a null value throws
     * NullPointerException.
     */
    public void save(String key, JsonElement value) {
        save(key, value.toString());
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return sp.getLong(key, def);
    }

    public float getFloat(String key, float def) {
        return sp.getFloat(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    /** The stored object, or an empty one when the key is absent or holds no JSON object. */
    public JsonObject getJson(String key) {
        try {
            return new JsonParser().parse(sp.getString(key, "{}")).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }

    public String getCusdid() {
        return sp.getString("cusdid", "");
    }

    public void putCusdid(String cusdid) {
        save("cusdid", cusdid);
    }

    /** A feature flag of the "FF" object saved at login: 1 or true means on. */
    public boolean getFFKey(String key, boolean def) {
        JsonElement e = getJson("FF").get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return def;
        }
        // getAsString turns a number into its text, so 1 reads as "1" and matches, while 1.0 reads
        // as "1.0" and gives false; "TRUE" matches because case is ignored.
        String v = e.getAsString();
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }
}

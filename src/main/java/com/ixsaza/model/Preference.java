/*
 * Stores the signed-in user as Gson JSON, together with the platform and password, in the private
 * "chat_user" preferences file.
 */
package com.ixsaza.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/** The signed-in chat user, kept as JSON in the app's preferences. */
public final class Preference {

    private static final String NAME = "chat_user";

    private Preference() {
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveUser(Context context, int platform, User user) {
        sp(context).edit().putString("user", new Gson().toJson(user)).putInt("platform", platform).apply();
    }

    public static User getUser(Context context) {
        String json = sp(context).getString("user", null);
        // Returns null until saveUser has run, and again after signOut.
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    public static int getUserId(Context context) {
        User user = getUser(context);
        // -1 stands for no stored user.
        return user == null ? -1 : user.getId();
    }

    public static void savePassword(Context context, String password) {
        sp(context).edit().putString("password", password).apply();
    }

    public static boolean isSignedIn(Context context) {
        // Both a positive user id and a saved password are required; saveUser alone does not count
        // as signed in.
        return getUserId(context) > 0 && sp(context).getString("password", null) != null;
    }

    public static void signOut(Context context) {
        // Clears every key in this file, including platform and password; apply writes
        // asynchronously.
        sp(context).edit().clear().apply();
    }
}

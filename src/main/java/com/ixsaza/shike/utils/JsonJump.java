/*
 * Turns a server-sent JSON action into navigation from the given activity. A type of 2 opens a
 * chat with the user id in "uid". Otherwise a "class" name starts an activity, with two names
 * mapped onto RelationActivity. Otherwise a "url" opens an in-app web page built from that query.
 */
package com.ixsaza.shike.utils;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.ixsaza.chat.ChatActivity;
import com.ixsaza.model.User;
import com.ixsaza.shike.activities.RelationActivity;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;

public class JsonJump {

    public static void exec(Activity context, JsonObject obj) {
        // The type check comes first, so an object with type 2 opens a chat even if it also has
        // "class" or "url"; any other type falls through to the class and url checks.
        if (obj.has("type") && obj.get("type").getAsInt() == 2) {
            int uid = obj.get("uid").getAsInt();
            User user = new User();
            user.setId(uid);
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("user", user);
            context.startActivity(intent);
        } else if (obj.has("class")) {
            // Any failure here, such as an unknown class name from Class.forName or an activity
            // that cannot start, is swallowed, so a bad action does nothing.
            try {
                String cls = obj.get("class").getAsString();
                Intent intent;
                // Neither the fans name nor the relation name is loaded by reflection; both open
                // RelationActivity, with extra type 1 for fans and 2 for relations.
                if ("com.ixsaza.shike.activities.FansActivity".equals(cls)) {
                    intent = new Intent(context, RelationActivity.class).putExtra("type", 1);
                    context.startActivity(intent);
                } else if ("com.ixsaza.shike.activities.ProfileActivity".equals(cls)) {
                    intent = new Intent(context, Class.forName(obj.get("class").getAsString()));
                    context.startActivity(intent);
                } else if ("com.ixsaza.shike.activities.RelationActivity".equals(cls)) {
                    intent = new Intent(context, RelationActivity.class).putExtra("type", 2);
                    context.startActivity(intent);
                } else {
                    intent = new Intent(context, Class.forName(obj.get("class").getAsString()));
                    context.startActivity(intent);
                }
            } catch (Exception e) {
            }
        } else if (obj.has("url")) {
            String title = "";
            if (obj.has("title")) {
                title = obj.get("title").getAsString();
            }
            String url = obj.get("url").getAsString();
            // The query is given a leading "&" when it lacks one, so "c=Fd&a=x" becomes
            // "&c=Fd&a=x" before genUrl; the page title defaults to an empty string and back
            // navigation is enabled.
            WebViewActivity.open(context,
                    JsonStr.on().add("url", Oola.with(context).genUrl((url.startsWith("&") ? "" : "&") + url)).add("title", title).add("back", true).str());
        }
    }
}

/*
 * Handles a broadcast whose action is the app's package name plus ".USER_PAGE" by opening the
 * in-app web view on the my-task page for the given fmid, with a user-detail title and a back
 * button.
 */
package com.ixsaza.shike.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;

public class UserPageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("view", "sss " + intent.getAction());
        if ((context.getPackageName() + ".USER_PAGE").equals(intent.getAction())) {
            // When the extra is missing, fmid defaults to 0 and is still appended to the URL.
            int fmid = intent.getIntExtra("fmid", 0);
            WebViewActivity.open(context, JsonStr.on()
                    .add("url", Oola.with(context).genUrl(M.htMyTask) + "&fmid=" + fmid)
                    .add("title", context.getString(R.string.user_detail))
                    .add("back", true).str());
        }
    }
}

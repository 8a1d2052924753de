/*
 * Handles a push message by routing its extra payload to MainActivity. If MainActivity is not
 * running, it is started in a new task with the payload as an intent extra. Otherwise the payload
 * is posted as a sticky JPushEvent and the activity's task is brought to the front. Exceptions are
 * logged and swallowed.
 */
package com.ixsaza.shike.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.ixsaza.shike.activities.BaseActivity;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.event.JPushEvent;

import de.greenrobot.event.EventBus;

public class JPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {


            if (!BaseActivity.isActivityRunning(MainActivity.class)) {
                Intent mainIntent = new Intent(context, MainActivity.class)
                        .putExtra(JPushInterface.EXTRA_EXTRA, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
            } else {
                Log.v("view", "isActivityRunning false ");
                Activity activity = BaseActivity.getInstance(MainActivity.class);
                if (activity != null) {
                    Log.v("view", "MainActivity2 !=null");
                    // The event is sticky, so a subscriber that registers after this post still
                    // receives the latest one.
                    EventBus.getDefault().postSticky(new JPushEvent(intent.getStringExtra(JPushInterface.EXTRA_EXTRA)));
                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    //第二个参数0代表返回任务栈
                    manager.moveTaskToFront(activity.getTaskId(), 0);
                }

            }
        } catch (Exception e) {
            Log.v("view", "e:" + e.getMessage());
            e.printStackTrace();
        }
    }
}

/*
 * Base class for chat activities that keeps a static list of live instances: each adds itself in
 * onCreate and removes itself in onDestroy. That list backs lookup by class and exit(). While an
 * activity is resumed and the user is signed in, it registers a permission-guarded receiver for
 * new-message and new-login broadcasts. It unregisters the receiver in onPause. A new-message
 * broadcast becomes a system notification per sender. When not signed in, onResume stops
 * ChatService if it is running.
 */
package com.ixsaza.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ixsaza.model.ChatMessage;
import com.ixsaza.model.Preference;
import com.ixsaza.model.dao.DaoFactory;
import com.ixsaza.qingwanke.Manifest;
import com.ixsaza.util.AppUtil;
import com.ixsaza.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    private MyBroadCastReceiver mReceiver;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Shared by all subclasses on the main thread; entries hold live activities, so the list only
     * stays accurate if onCreate and onDestroy both reach this class.
     */
    protected static final List<BaseActivity> ACTIVITIES = new ArrayList<>();

    /**
     * Matches the exact runtime class by name, so a subclass of activityClass does not count.
     */
    public static boolean isActivityRunning(Class activityClass) {
        for (BaseActivity activity : ACTIVITIES) {
            if (activityClass.getName().equals(activity.getClass().getName()))
                return true;
        }
        return false;
    }

    public static Activity getInstance(Class activityClass) {
        for (BaseActivity activity : ACTIVITIES) {
            if (activityClass.getName().equals(activity.getClass().getName()))
                return activity;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ACTIVITIES.remove(this);
    }

    /**
     * Only calls finish; each activity leaves ACTIVITIES later in its own onDestroy.
     */
    public static void exit() {
        for (BaseActivity act : ACTIVITIES) {
            act.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ACTIVITIES.add(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log(Log.DEBUG, TAG, "onResume");
        // Only signed-in users get the receiver, and the permission argument limits delivery to
        // senders that hold RECEIVE_MSG.
        if (Preference.isSignedIn(this)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.oola.app.oola_broadcast_action_new_message");
            filter.addAction("com.oola.app.oola_new_login");

            mReceiver = new MyBroadCastReceiver();
            registerReceiver(mReceiver, filter, Manifest.permission.RECEIVE_MSG, null);

        } else {
            if (AppUtil.isServiceRunning(this, ChatService.class)) {
                Intent intent = new Intent(this, ChatService.class);
                stopService(intent);
            }
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.log(Log.DEBUG, TAG, "onPause");
        // Pairs with the registration in onResume; the null check covers resumes where the user
        // was not signed in and nothing was registered.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void intentToMessages() {
    }

    private void intentToMain() {
    }

    private void intentToSignInUp() {
    }


    /**
     * Posts one notification per sender: the sender id serves as both the PendingIntent request
     * code and the notification id. A newer message from the same sender replaces the previous
     * notification, and FLAG_UPDATE_CURRENT refreshes the intent's user extra.
     */
    private void showNotificationMessage(ChatMessage message) {
        LogUtil.log(Log.ERROR, TAG, "showNotificationMessage");
        Intent chatIntent = new Intent(this, ChatActivity.class);
        chatIntent.putExtra("user", message.getFromUser());
        PendingIntent chatPendIntent = PendingIntent.getActivity(this, message.getFromUser().getId(), chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String messageText = "";
        // Type 0 shows the message text, 1 and 2 show the audio and photo placeholders, and any
        // other type leaves the text empty.
        switch (message.getType()) {
            case 0:
                messageText = message.getText();
                break;
            case 1:
                messageText = this.getString(R.string.message_audio);
                break;
            case 2:
                messageText = this.getString(R.string.message_photo);
                break;
        }

        int unreadCount = DaoFactory.getMessageDao(this).getUnreadCountForUser(Preference.getUserId(this), message
                .getFromUser().getId());
        String notifyMessage;
        // The count is prefixed only when more than one message is unread; with 3 unread from
        // "Amy" saying "hi" the text is "[3条]Amy:hi".
        if (unreadCount > 1)
            notifyMessage = "[" + unreadCount + "条]" + message.getFromUser().getNickname() + ":" + messageText;
        else
            notifyMessage = message.getFromUser().getNickname() + ":" + messageText;

        mNotificationBuilder = new NotificationCompat.Builder(this).setContentTitle(message.getFromUser().getNickname

                ()).setContentText(notifyMessage).setSmallIcon(R.drawable.ic_launcher).setWhen(System.currentTimeMillis

                ()).setContentIntent(chatPendIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true);

        Notification notification = mNotificationBuilder.build();

        mNotificationManager.notify(message.getFromUser().getId(), notification);
    }

    /**
     * Called when the new-login broadcast arrives; subclasses override it to react, and this base
     * version only logs.
     */
    protected void logoutCallback() {
        LogUtil.log(Log.DEBUG, TAG, "==========Log Out");
    }

    private void refreshUserFaces() {
    }

    private class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The new-message intent must carry a ChatMessage parcelable under "chat_message"; the
            // options menu is invalidated first so unread indicators can refresh.
            if (action.equals("com.oola.app.oola_broadcast_action_new_message")) {
                supportInvalidateOptionsMenu();
                showNotificationMessage(intent.getExtras().getParcelable("chat_message"));
                refreshUserFaces();
            } else if (action.equals("com.oola.app.oola_new_login")) {
                logoutCallback();
            }
        }
    }
}

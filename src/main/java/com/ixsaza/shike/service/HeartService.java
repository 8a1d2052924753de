/*
 * Runs a background loop that watches which app is in the foreground and counts down the keep time
 * of a stored task whose package is in front. Along the way it reports to the server and updates a
 * toast and a notification. onStartCommand starts one worker thread, guarded by the static RUNNING
 * flag, and that thread calls heartLogic about once a second while TaskBean.hasTask finds work.
 * heartLogic keeps the task being timed in nowTask, which the server reply callbacks also read and
 * clear. Tasks are read and written through a DAO over the notes-db database opened in onCreate.
 */
package com.ixsaza.shike.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;

import com.google.gson.JsonObject;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.greendao.model.TaskBean;
import com.ixsaza.greendao.model.TaskBeanDao;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.views.TaskToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

public class HeartService extends Service {


    protected Context context;
    private static final String TAG = "HeartService";

    public static final String KEY_HEART_DELAY = "KEY_HEART_DELAY";
    public static final String KEY_TOTALNOTSYN_TIME = "totalNotSynTime";
    public static final String KEY_HEATTIME = "hearttime";
    private static final int ONEWEEK = 7 * 24 * 60 * 60 * 1000;
    /**
     * Shared by onStartCommand and the worker thread. It is true while a loop thread exists, so
     * repeated start commands do not spawn a second thread.
     */
    private static boolean RUNNING = false;

    public static final String ACTION_HEART = ".HEART";
    public static final String ACTION_STARTALARMOTA = ".StartAlarmOta";
    public static final String ACTION_NET_ENABLE = ".WIFI_ENABLE";
    private TaskToast taskToast;
    ActivityManager am;
    private DaoMaster daoMaster;
    private SQLiteDatabase db;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("hs", "onCreate");
        // The flag is static and outlives an instance within the process, so it is cleared here
        // and the first start command of this instance can start a loop.
        RUNNING = false;
        context = this;

        am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        taskToast = new TaskToast(this, LayoutInflater.from(this).inflate(R.layout.task_toast, null));
        setupDatabase();
    }

    private void setupDatabase() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "notes-db", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
    }

    /**
     * Each call opens a new session, so each caller gets its own DAO over the shared database.
     */
    private TaskBeanDao getTaskBeanDao() {
        return daoMaster.newSession().getTaskBeanDao();
    }

    /**
     * Schedules HeartService to be started now and every 2000 ms after, using elapsed time and
     * waking the device.
     */
    private void updateHeartAlarm() {
        PendingIntent pend = PendingIntent.getService(this, 0, new Intent(this, HeartService.class), 0);
        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        long firstTime = SystemClock.elapsedRealtime();
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 2000, pend);
    }


    @Override
    public void onDestroy() {
        taskToast.dismiss();
        // The broadcast action is the package name followed by ACTION_HEART.
        Intent intent = new Intent(getPackageName() + ACTION_HEART);
        sendBroadcast(intent);
        super.onDestroy();
        Log.v("hs", "onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Loops until no task is left or RUNNING is cleared. The finally block clears RUNNING even
     * after an exception, so the next onStartCommand can start a fresh thread.
     */
    private Runnable runHeart = new Runnable() {
        @Override
        public void run() {
            try {
                TaskBeanDao taskBeanDao = getTaskBeanDao();
                boolean hasTask;
                do {
                    hasTask = TaskBean.hasTask(taskBeanDao);
                    if (!hasTask) {
                        break;
                    }
                    heartLogic();
                    if (RUNNING == false) {
                        break;
                    }
                } while (true);
            } finally {
                RUNNING = false;
            }
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("hs", "onStartCommand " + RUNNING);
        if (!RUNNING) {
            RUNNING = true;
            new Thread(runHeart).start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // this method again and restarts the loop.
        return START_STICKY;
    }

    /**
     * Splits seconds into minutes and seconds with the 分 and 秒 suffixes, so 125 gives 2分5秒;
     * negative input is treated as 0.
     */
    private String timeFormat(int t) {
        if (t <= 0) {
            t = 0;
        }
        int m = t / 60;
        int s = t % 60;
        return m >= 0 ? m + "分" + s + "秒" : s + "秒";
    }

    /**
     * A null message cancels the notification, and any other message posts one. Both use the
     * app_name string resource as the id, so each post replaces the previous one, and tapping it
     * opens MainActivity.
     */
    private void notification(String message) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (message == null) {
            nm.cancel(com.ixsaza.chat.R.string.app_name);
        } else {
            Intent i = new Intent(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    com.ixsaza.chat.R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification.Builder(context)
                    .setContentTitle(message)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_launcher))
                    .build();
            nm.notify(com.ixsaza.chat.R.string.app_name, notification);
        }
    }

    /**
     * Pause in milliseconds between heartLogic ticks. keepTime drops by one per tick, so it counts
     * roughly in seconds.
     */
    int delayTime = 1000;
    /**
     * The task currently being timed. It is volatile because both the loop thread and the report
     * callbacks read and replace it.
     */
    volatile TaskBean nowTask;
    /**
     * Counts report replies with other codes per task fid; the count is reset to 0 when a task is
     * picked up.
     */
    HashMap<String, Integer> postCount = new HashMap<String, Integer>();

    /**
     * First looks for a foreground process whose processState field, read by reflection, equals
     * PROCESS_STATE_TOP, and returns that process's name. If reflection fails or no process
     * matches, it falls back to the package of the top activity of the most recent running task.
     */
    public static String getCurrentPkgName(Context context) {

        ActivityManager.RunningAppProcessInfo currentInfo = null;
        Field field = null;
        int PROCESS_STATE_TOP = 2;
        String pkgName = null;
        try {
            field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo app : appList) {
            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Integer state = null;
                try {
                    state = field.getInt(app);
                } catch (Exception e) {
                }
                if (state != null && state == PROCESS_STATE_TOP) {
                    currentInfo = app;
                    break;
                }
            }
        }
        if (currentInfo != null) {
            pkgName = currentInfo.processName;
        }
        if (null == pkgName) {
            List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
            ActivityManager.RunningTaskInfo rti = runningTasks.get(0);
            pkgName = rti.topActivity.getPackageName();
        }
        return pkgName;
    }

    /**
     * Runs one tick. With no task being timed, it looks one up by the foreground package. With a
     * task, it counts down while that app is in front and drops the task once another app is.
     * Exceptions are swallowed and the sleep always follows, so a failing tick still waits
     * delayTime.
     */
    private void heartLogic() {
        try {
            String packageName = getCurrentPkgName(context);
            if (nowTask != null) {
                if (nowTask.getPkg().equals(packageName)) {
                    // keepTime keeps falling below zero, so the tp 2 report is sent again on every
                    // tick the app stays in front until a reply clears nowTask.
                    if (nowTask.getKeepTime() <= 0) {
                        taskToast.dismiss();
                        final TaskBean reported = nowTask;
                        Oola.with(context).post(M.appReport, JsonStr.on().add("tp", 2).add("fid", nowTask.getFid()).str(), new OolaResultListner() {
                            @Override
                            public void onCompleted(JsonObject result, int code) {
                                // A reply for a task that is no longer being timed (a repeated
                                // report, or another app came to the front) is dropped.
                                if (reported != nowTask) {
                                    return;
                                }
                                try {
                                    // Code 1 marks the task finished, codes 1460 to 1499 delete
                                    // it, and any other code counts as a retry.
                                    if (code == 1) {
                                        taskToast.setText("任务完成!");
                                        notification("任务完成!");
                                        nowTask.setStatus(TaskBean.STATUS_FINISHED);
                                        getTaskBeanDao().update(nowTask);
                                        nowTask = null;
                                    } else if (code >= 1460 && code <= 1499) {
                                        taskToast.dismiss();
                                        notification(null);
                                        getTaskBeanDao().delete(nowTask);
                                        nowTask = null;
                                    } else {
                                        int count = postCount.get(nowTask.getFid());
                                        // Three other-code replies raise the count to 3, and the
                                        // fourth marks the task finished anyway.
                                        if (count >= 3) {
                                            taskToast.dismiss();
                                            notification(null);
                                            nowTask.setStatus(TaskBean.STATUS_FINISHED);
                                            getTaskBeanDao().update(nowTask);
                                            nowTask = null;
                                        } else {
                                            postCount.put(nowTask.getFid(),count+1);
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(@Nullable Exception e) {
                            }
                        });
                    } else if (nowTask.getKeepTime() == nowTask.getPtime()) {
                        taskToast.setText(timeFormat(nowTask.getKeepTime()) + "后获得奖励!");
                        final TaskBean reported = nowTask;
                        Oola.with(context).post(M.appReport, JsonStr.on().add("tp", 1).add("fid", nowTask.getFid()).str(), new OolaResultListner() {
                            @Override
                            public void onCompleted(JsonObject result, int code) {
                                if (reported == nowTask && code >= 1460 && code <= 1499) {
                                    taskToast.dismiss();
                                    notification(null);
                                    getTaskBeanDao().delete(nowTask);
                                    nowTask = null;
                                }
                            }

                            @Override
                            public void onError(@Nullable Exception e) {
                            }
                        });
                    } else {
                        taskToast.setText(timeFormat(nowTask.getKeepTime()) + "后获得奖励!");
                    }
                    // The decrement is stored on every tick, so the remaining time carries over
                    // when the loop or the service restarts.
                    nowTask.setKeepTime(nowTask.getKeepTime() - 1);
                    getTaskBeanDao().update(nowTask);
                } else {
                    // Another app is in front, so timing stops. The task keeps its stored keepTime
                    // and installed status, so the next lookup picks it up again when its app
                    // returns.
                    nowTask = null;
                    taskToast.dismiss();
                }
            } else {
                // Only a task in installed state is timed, so downloaded or finished tasks are
                // never picked up here.
                nowTask = TaskBean.queryByPackageName(getTaskBeanDao(), packageName, TaskBean.STATUS_INSTALLED);
                if (nowTask != null) {
                    // A task whose keepTime has already gone negative is still timed, but it shows
                    // no detection message.
                    if (nowTask.getKeepTime() >= 0) {
                        taskToast.setText("检测到:" + nowTask.getName() + " 正在运行!");
                        notification("检测到:" + nowTask.getName() + " 正在运行!");
                    }
                    postCount.put(nowTask.getFid(), 0);
                } else {

                    taskToast.dismiss();
                    notification(null);
                }
            }
        } catch (Exception e) {
        }
        try {
            Thread.sleep(delayTime);
        } catch (InterruptedException e) {
        }
    }
}

/*
 * Reacts to broadcasts by starting HeartService on every call and updating locally stored tasks
 * when a package is installed or removed. It opens the notes-db database itself for each
 * broadcast. An installed package moves its task from downloaded to installed state, and a removed
 * package is handed to TaskBean.onAppRemove. Any exception is printed and swallowed inside
 * onReceive.
 */
package com.ixsaza.shike.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.greendao.model.TaskBean;
import com.ixsaza.greendao.model.TaskBeanDao;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.v("view", "HeartReceiver " + intent.getAction());
            // The service is started before the action is checked, so any broadcast this receiver
            // gets keeps the service running.
            context.startService(new Intent(context, HeartService.class));

            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "notes-db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            TaskBeanDao dao = daoMaster.newSession().getTaskBeanDao();

            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                String packageName = getPackageName(intent.getDataString());
                // Only a task still in downloaded state changes, so installing the package of an
                // installed or finished task leaves that task alone.
                TaskBean taskBean = TaskBean.queryByPackageName(dao, packageName, TaskBean.STATUS_DOWNLOADED);
                if (taskBean != null) {
                    taskBean.setStatus(TaskBean.STATUS_INSTALLED);
                    dao.update(taskBean);
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                String packageName = getPackageName(intent.getDataString());
                TaskBean.onAppRemove(dao, packageName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes everything after the first colon of the data string, so package:com.example.app yields
     * com.example.app; without a colon it returns null.
     */
    public String getPackageName(String src) {
        Pattern p = Pattern.compile(":(.+)");
        Matcher m = p.matcher(src);
        return m.find() ? m.group(1) : null;
    }

}

/*
 * Handles the system download-complete broadcast by opening the greenDAO database and looking up
 * the finished download id among task records. If a task matches, it queries DownloadManager. On
 * success it tries to install the APK and saves the local path and downloaded status on the task.
 * If no task matches, the download counts as an app update only when its id equals the one stored
 * in Prefs for its URI. Such an update is installed on success, and any other status is reported
 * in a toast. The database is closed after either branch.
 */
package com.ixsaza.shike.api;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.greendao.model.DaoSession;
import com.ixsaza.greendao.model.TaskBean;
import com.ixsaza.greendao.model.TaskBeanDao;
import com.ixsaza.util.Prefs;

public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// 下载完成
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// The system gives 0 when the extra is absent.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			// The database is opened again on every broadcast and closed once either branch
			// finishes.
			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context,
					"notes-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			DaoMaster daoMaster = new DaoMaster(db);
			DaoSession daoSession = daoMaster.newSession();
			TaskBeanDao tdao = daoSession.getTaskBeanDao();
			// A null result sends the download to the update branch instead.
			TaskBean task = TaskBean.queryByDmId(tdao, id);
			if (task != null) {
				Log.v("view", "ACTION_DOWNLOAD_COMPLETE: " + task.getName());
				Query query = new Query().setFilterById(id);
				Cursor cursor = null;
				try {
					DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
					cursor = downloader.query(query);
					// moveToFirst is false when DownloadManager has no row for the id, and then
					// nothing changes.
					if (cursor != null && cursor.moveToFirst()) {
						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						// A task whose download did not succeed stays unchanged, and no message is
						// shown.
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							String path = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME));
							//路径检查
							try {
								//根据路径获取PackageInfo 判断下载包是否正确
								PackageManager pm = context.getPackageManager();
								// For an unparsable file info is null and the log line throws. The
								// empty catch absorbs this, so installation is skipped but the
								// path and status are still saved below.
								PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
								Log.w("view", "PackageInfo . PackageName:" + info.packageName);
								Tools.installApkFromPath(context,path);
							}catch (Exception e){

							}

							//修改数据库
							task.setLocal_filename(path);//设置本地路径
							task.setStatus(TaskBean.STATUS_DOWNLOADED);//值判断 1-下载完成
							// Writes the changed path and status back to the task row.
							tdao.update(task);
							Log.v("view", "ACTION_DOWNLOAD_COMPLETE: " + path);
						}
					}
				} finally {
					// The cursor is closed in finally in both branches, so an exception from the
					// query or a column lookup does not leave it open.
					if (cursor != null) {
						cursor.close();
					}
				}
			}else{
				//非数据库更新逻辑
				Log.v("view", "ACTION_DOWNLOAD_COMPLETE :更新逻辑");
				Query query = new Query().setFilterById(id);
				Cursor cursor = null;
				try {
					//查询下载状态
					DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
					cursor = downloader.query(query);
					if (cursor != null && cursor.moveToFirst()) {
						//判断下载的是否是本应用记录的更新包
						String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
						// The key combines a prefix with uri.hashCode(), and the default is -1
						// when nothing is stored. A download of a recorded URI whose id differs
						// from the stored one is ignored.
						long dmid_local = Prefs.with(context).getLong("UpdateDmId_" + uri.hashCode(),-1);
						if(id == dmid_local) {
							int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
							if (status == DownloadManager.STATUS_SUCCESSFUL) {
								String path = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME));
								// Unlike the task branch, the archive is not parsed before
								// installing.
								Tools.installApkFromPath(context, path);
							} else {
								// Every status except successful ends up here, shown as a long
								// toast.
								Toast.makeText(context, getStatusStr(status), Toast.LENGTH_LONG).show();
							}
						}
					}
				}finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			db.close();
		}
	}

	/**
	 * Pending, running and any unlisted status keep the generic failure text, because those cases
	 * break without reassigning str. Only paused, successful and failed get their own text.
	 */
	private String getStatusStr(int status){
		String str = "下载安装包失败";
		switch(status){
			case DownloadManager.STATUS_PAUSED:
				str = "暂停下载更新包";
				break;
			case DownloadManager.STATUS_PENDING:
				break;
			case DownloadManager.STATUS_RUNNING:
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				str = "下载更新包成功";
				break;
			case DownloadManager.STATUS_FAILED:
				str = "下载更新包失败";
				break;
		}
		return str;
	}
}

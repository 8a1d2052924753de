/*
 * Records one download task with package, file id, download id and a status from the STATUS
 * constants. Tasks are built either from every field or from a server JSON object. Static helpers
 * over TaskBeanDao check for unfinished tasks, look a task up by one or two columns, and delete
 * the first task with a given package. Each lookup returns the first row in the query's list, or
 * null when nothing matches.
 */
package com.ixsaza.greendao.model;

import com.google.gson.JsonObject;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class TaskBean {
    private Long id;
    /**
     * Status codes stored in the status column. 0 is the state of a task built from JSON, and
     * getStatusStr maps each code to a label.
     */
    public static final int STATUS_NORMAL = 0; // 默认状态，即，正在下载
    public static final int STATUS_DOWNLOADED = 1;
    public static final int STATUS_INSTALLED = 2;
    public static final int STATUS_CANCELED = 3;
    public static final int STATUS_FINISHED = 4;
    private String tid;
    private String pkg;
    private String icon;
    private String t;
    private String fid;
    private String tip;
    private String url;
    /**
     * Download id that queryByDmId matches to find the task again.
     */
    private Long dmId;
    private String local_filename;
    private Integer keepTime;
    private Integer ptime;
    private Integer status;

    public TaskBean() {
    }

    public TaskBean(Long id) {
        this.id = id;
    }

    public TaskBean(Long id, String tid, String pkg, String icon, String t,
            String fid, String tip, String url, Long dmId, String local_filename,
            Integer keepTime, Integer ptime, Integer status) {
        this.id = id;
        this.tid = tid;
        this.pkg = pkg;
        this.icon = icon;
        this.t = t;
        this.fid = fid;
        this.tip = tip;
        this.url = url;
        this.dmId = dmId;
        this.local_filename = local_filename;
        this.keepTime = keepTime;
        this.ptime = ptime;
        this.status = status;
    }

    /**
     * Builds a task from a server JSON object. Every key read here must be present, because get
     * returns null for a missing key and the getAs call then throws. tid, tip, dmId and
     * local_filename stay null; a new task starts downloading.
     */
    public TaskBean(JsonObject jo) {
        pkg = jo.get("pkg").getAsString();
        icon = jo.get("icon").getAsString();
        t = jo.get("t").getAsString();
        fid = jo.get("fid").getAsString();
        // The download URL is read from the "durl" key, not "url".
        url = jo.get("durl").getAsString();
        keepTime = jo.get("ptime").getAsInt();
        ptime = jo.get("ptime").getAsInt();
        // status is set here so that a new task starts as STATUS_NORMAL rather than null.
        status = STATUS_NORMAL;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTid() {
        return this.tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getPkg() {
        return this.pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getT() {
        return this.t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getFid() {
        return this.fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getTip() {
        return this.tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getDmId() {
        return this.dmId;
    }

    public void setDmId(Long dmId) {
        this.dmId = dmId;
    }

    public String getLocal_filename() {
        return local_filename;
    }

    public void setLocal_filename(String local_filename) {
        this.local_filename = local_filename;
    }

    public Integer getKeepTime() {
        return keepTime;
    }

    public void setKeepTime(Integer keepTime) {
        this.keepTime = keepTime;
    }

    public Integer getPtime() {
        return this.ptime;
    }

    public void setPtime(Integer ptime) {
        this.ptime = ptime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getName() {
        return t;
    }

    public String getStatusStr() {
        // The default label covers STATUS_NORMAL and any code outside 1 to 4. status must be
        // non-null, because switching on an Integer unboxes it.
        String statusStr = "正在下载";
        switch (status) {
            case STATUS_DOWNLOADED:
                statusStr = "已下载";
                break;
            case STATUS_INSTALLED:
                statusStr = "已安装";
                break;
            case STATUS_CANCELED:
                statusStr = "已取消";
                break;
            case STATUS_FINISHED:
                statusStr = "已完成";
                break;
        }
        return statusStr;
    }

    /**
     * 判断当前数据库中是否有任务
     * 主要查询状态不是已完成的任务
     */
    public static boolean hasTask(TaskBeanDao taskBeanDao) {
        QueryBuilder<TaskBean> qb = taskBeanDao.queryBuilder();
        // True as soon as one row has a status other than STATUS_FINISHED. The whole list is
        // loaded even though only its emptiness is checked.
        List<TaskBean> list = qb
                .where(TaskBeanDao.Properties.Status.notEq(STATUS_FINISHED))
                .list();
        return !list.isEmpty();
    }

    // 根据包名查询 bean
    public static TaskBean queryByPackageName(TaskBeanDao taskBeanDao, String pkgName) {
        List<TaskBean> list = taskBeanDao.queryBuilder()
                .where(TaskBeanDao.Properties.Pkg.eq(pkgName))
                .list();
        // When several tasks share a package, only the first in the result list is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    // 根据 fid 查询 bean
    public static TaskBean queryByFid(TaskBeanDao taskBeanDao, String fid) {
        // Same first-or-null rule as the package lookup, matched on fid.
        List<TaskBean> list = taskBeanDao.queryBuilder()
                .where(TaskBeanDao.Properties.Fid.eq(fid))
                .list();
        return list.isEmpty() ? null : list.get(0);
    }

    // 根据 DownloadManager 的 downloadId 来查询 bean
    public static TaskBean queryByDmId(TaskBeanDao taskBeanDao, long downloadId) {
        List<TaskBean> list = taskBeanDao.queryBuilder()
                .where(TaskBeanDao.Properties.DmId.eq(downloadId))
                .list();
        return list.isEmpty() ? null : list.get(0);
    }

    // 根据包名和状态来查询 bean
    public static TaskBean queryByPackageName(TaskBeanDao taskBeanDao, String pkgName, int status) {
        QueryBuilder<TaskBean> qb = taskBeanDao.queryBuilder();
        // 设置查询条件为 pkg = pkgName and status = status
        List<TaskBean> list = qb.where(qb.and(
                TaskBeanDao.Properties.Pkg.eq(pkgName),
                TaskBeanDao.Properties.Status.eq(status))
        ).list();

        // Both conditions must hold, so a package whose task is in another status returns null.
        return list.isEmpty() ? null : list.get(0);
    }

    // 应用卸载后，修改数据库。删除搜索到的第一条
    public static void onAppRemove(TaskBeanDao taskBeanDao, String pkgName) {
        List<TaskBean> list = taskBeanDao.queryBuilder()
                .where(TaskBeanDao.Properties.Pkg.eq(pkgName))
                .list();
        // Only the first matching row is deleted. Further rows with the same package stay, and an
        // unknown package changes nothing.
        if (!list.isEmpty()) {
            taskBeanDao.delete(list.get(0));
        }
    }
}

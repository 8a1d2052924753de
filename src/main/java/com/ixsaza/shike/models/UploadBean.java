/*
 * Tracks one file upload task: the task JSON it came from, the file and its size, status, sent
 * section ids and bytes uploaded so far. The constructor derives section size, timeout and file
 * from the task JSON. toJsonObject and fromJsonObject save and restore it together with status,
 * section ids, wid and msg. After updateBindViewHolder binds a list row, updateProgress writes
 * size text, a percentage and a speed estimate into it while the status is STATUS_UPLOADING.
 * cleanHolder detaches the row.
 */
package com.ixsaza.shike.models;

import android.widget.ProgressBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.ViewHolder;

import java.io.File;

public class UploadBean {
    public static final String ACTION_NEW = "new.upload.task.new";
    public static final String ACTION_ACTIVITY_PAUSE = "com.qingwanke.activity.pause";
    public static final String ACTION_ACTIVITY_RESUME = "com.qingwanke.activity.resume";
    public static final String ACTION_HIDDEN = "com.qingwanke.floatview.hidden";
    /**
     * Bytes in one megabyte, used when printing sizes, so 5,242,880 bytes shows as 5.00M.
     */
    public static final float SIZE_M = 1024 * 1024f;
    public static final int MAX_FAILED_COUNT = 3;
    public static final int STATUS_UPLOADING = 0;
    public static final int STATUS_WAITING = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_SUCCESS = 3;
    public JsonObject mJson;
    public int status = STATUS_WAITING;
    public int sectionSingleSize;
    public int timeout;
    public File file;
    public JsonArray sectionIds;
    public String title;
    /**
     * The constructor always replaces this default with the file length.
     */
    public long totalSize = Integer.MAX_VALUE;
    public int failedCount;
    public String msg;
    public int wid;
    private long prevUploadSize;
    private long prevUpdateTime;
    public long uploadSize;
    private ViewHolder mViewHolder;
    public boolean uploading;

    /**
     * The task JSON needs sectionSingleSize and a non-empty file array whose first entry has
     * fileName. uploadTimeOut falls back to 60 when missing, and the section id list starts empty.
     */
    public UploadBean(JsonObject jsonObject) {
        mJson = jsonObject;
        sectionSingleSize = jsonObject.get("sectionSingleSize").getAsInt();
        timeout = jsonObject.has("uploadTimeOut") ? jsonObject.get("uploadTimeOut").getAsInt() : 60;
        JsonArray array = jsonObject.get("file").getAsJsonArray();
        JsonObject fileObj = array.get(0).getAsJsonObject();
        file = new File(fileObj.get("fileName").getAsString());
        totalSize = file.length();
        sectionIds = new JsonArray();
    }

    /**
     * Returns an empty string, after printing the error, when data or uploadicon is missing or has
     * the wrong shape.
     */
    public String getIconUrl() {
        String url = "";
        try {
            JsonObject data = mJson.get("data").getAsJsonObject();
            url = data.get("uploadicon").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Rounds totalSize over sectionSingleSize up. A 10 MB file with 4 MB sections gives 2 with a
     * remainder, so 3 blocks; a file no larger than one section, including an empty one, counts as
     * 1.
     */
    public long getBlockCount() {
        long count = 1;
        if (totalSize > sectionSingleSize) {
            count = totalSize / sectionSingleSize;
            if (totalSize % sectionSingleSize > 0) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * The uploadtitle from data is cached in title after the first successful read. If the read
     * fails, title stays null and the lookup is tried again on the next call.
     */
    public String getTitle() {
        if (title == null) {
            try {
                JsonObject data = mJson.get("data").getAsJsonObject();
                title = data.get("uploadtitle").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return title;
    }

    /**
     * Returns null until more than a second has passed since the baseline time. It then divides
     * the bytes sent since the baseline by the elapsed milliseconds and moves the baseline
     * forward, so 3,000,000 more bytes over 1,500 ms gives 2000kb/s.
     */
    private String getUploadSpeed() {
        String speed = null;
        long time = System.currentTimeMillis();
        // A zero time or size means there is no baseline yet, so the current values become it;
        // while uploadSize stays 0 this repeats on every call.
        if (prevUpdateTime == 0 || prevUploadSize == 0) {
            prevUpdateTime = time;
            prevUploadSize = uploadSize;
        }
        if ((time - prevUpdateTime) > 1000) {
            long bytesPerMs = (uploadSize - prevUploadSize) / (time - prevUpdateTime);
            prevUpdateTime = time;
            prevUploadSize = uploadSize;
            // The clamp makes an uploadSize below the baseline show 0 instead of a negative rate.
            speed = Math.max(0, bytesPerMs) + "kb/s";
        }
        return speed;
    }

    public void updateProgress() {
        // Nothing is drawn while no holder is bound or while the task is waiting, failed or
        // finished.
        if (mViewHolder != null && status == STATUS_UPLOADING) {
            String text = String.format("(%.2fM/%.2fM)", uploadSize / SIZE_M, totalSize / SIZE_M);
            mViewHolder.text(R.id.tv_progress, text);
            ProgressBar progressBar = (ProgressBar) mViewHolder.get(R.id.pb_progress);
            // Integer percentage: 5 MB of 20 MB gives 25. A missing file (totalSize 0) shows 0.
            progressBar.setProgress(totalSize == 0 ? 0 : (int) (100L * uploadSize / totalSize));
            String speed = getUploadSpeed();
            if (speed != null) {
                mViewHolder.text(R.id.tv_speed, speed);
            }
        }
    }

    public void cleanHolder() {
        mViewHolder = null;
    }

    public void updateBindViewHolder(ViewHolder holder) {
        mViewHolder = holder;
        updateProgress();
    }

    /**
     * Rebuilds the bean from the saved task JSON, which reads the file length again, then restores
     * the saved fields. wid and msg default to 0 and an empty string. uploadSize, failedCount,
     * title and the speed baseline are not saved, so they start fresh.
     */
    public static UploadBean fromJsonObject(JsonObject jsonObject) {
        JsonObject json = jsonObject.get("mJson").getAsJsonObject();
        UploadBean bean = new UploadBean(json);
        bean.status = jsonObject.get("status").getAsInt();
        bean.sectionIds = jsonObject.get("sectionIds").getAsJsonArray();
        bean.wid = jsonObject.has("wid") ? jsonObject.get("wid").getAsInt() : 0;
        bean.msg = jsonObject.has("msg") ? jsonObject.get("msg").getAsString() : "";
        return bean;
    }

    /**
     * A null msg is written as an empty string, so fromJsonObject always reads a string back.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("mJson", mJson);
        jsonObject.add("sectionIds", sectionIds);
        jsonObject.addProperty("status", status);
        jsonObject.addProperty("wid", wid);
        jsonObject.addProperty("msg", msg != null ? msg : "");
        return jsonObject;
    }
}

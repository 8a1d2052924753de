package com.duanqu.qupaisample.result;

import android.content.Intent;
import android.os.Bundle;

/** The result of the recorder page: the bundle "qupai.edit.result" with the video path, its thumbnails and its duration. */
public class RecordResult {

    public static final String RESULT_KEY = "qupai.edit.result";
    private final Bundle bundle;

    public RecordResult(Intent intent) {
        bundle = intent.getBundleExtra(RESULT_KEY);
    }

    public String getPath() {
        return bundle.getString("path");
    }

    public String[] getThumbnail() {
        return bundle.getStringArray("thumbnail");
    }

    public long getDuration() {
        return bundle.getLong("duration");
    }
}

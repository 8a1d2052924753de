package com.duanqu.qupaisample.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /** A new .mp4 path, named by the current time, in the app's video directory on external storage. */
    public static String newOutgoingFilePath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "qingwanke/video");
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }
}

// Stand-in for the AndroidRecording library: storage checks.
package com.mivolia.androidrecording.utils;

import android.os.Environment;

public class StorageUtils {
    public static boolean checkExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

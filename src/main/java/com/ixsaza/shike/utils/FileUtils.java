package com.ixsaza.shike.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Files in the app's private storage. */
public class FileUtils {

    /** The file's bytes, or null when it does not exist or cannot be read. */
    public static byte[] open(Context context, String name) {
        try {
            InputStream in = context.openFileInput(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean save(Context context, String name, byte[] data) {
        try {
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(data);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

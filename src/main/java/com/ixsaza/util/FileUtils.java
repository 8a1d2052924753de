/*
 * Resolves picked file or content Uris to local paths, and reads and names files. getPath tries
 * three sources in order: the file Uri's own path, then the MediaStore DATA column when that file
 * is readable, then a copy of the content stream into the cache directory. copy is the shared
 * stream pump for that copy and for readFile.
 */
package com.ixsaza.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** A readable file path for a file or content Uri; content without a file behind it is copied to the cache dir. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        try {
            Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (c != null) {
                try {
                    // The DATA column may be null or may name a file this app cannot read. In
                    // either case the method falls through to the stream copy below.
                    if (c.moveToFirst() && c.getString(0) != null && new File(c.getString(0)).canRead()) {
                        return c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            // no _data column: fall back to a copy
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // The copy gets a millisecond-stamped name ending in .jpg, whatever the content is,
            // and stays in the cache directory after the call.
            File out = new File(context.getCacheDir(), System.currentTimeMillis() + ".jpg");
            OutputStream os = new FileOutputStream(out);
            copy(in, os);
            os.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // Loops until read returns -1 at end of stream. copy closes its input but leaves the
        // output for the caller to close.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
    }

    public static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(new FileInputStream(file), out);
        return out.toByteArray();
    }

    /** The extension with its dot (".jpg"), or "" when the name has none. */
    public static String getExtension(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder, so "a.b/c" gives "" while
        // "/x/photo.jpg" gives ".jpg". A null path also gives "".
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot);
    }
}

/*
 * Bitmap helpers. scaleCenterCrop fills a target size while keeping the aspect ratio.
 * getCompressImage decodes a file at a power-of-two sample size and writes it out as JPEG.
 */
package com.ixsaza.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtil {

    private static final int MAX_SIDE = 1280;

    public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
        int w = source.getWidth();
        int h = source.getHeight();
        // The larger ratio makes the image cover the whole target, and the overflow is split
        // evenly off the canvas. For example, 200x100 into 100x100 gives scale 1 and left -50, so
        // the middle 100 columns show.
        float scale = Math.max((float) newWidth / w, (float) newHeight / h);
        float left = (newWidth - scale * w) / 2;
        float top = (newHeight - scale * h) / 2;
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig() == null ? Bitmap.Config.ARGB_8888 : source.getConfig());
        new Canvas(dest).drawBitmap(source, null, new RectF(left, top, left + scale * w, top + scale * h), null);
        return dest;
    }

    /** Writes src downscaled to at most MAX_SIDE pixels as a JPEG to dest; the file may be empty on failure. */
    public static File getCompressImage(String src, String dest, Context context) {
        File file = new File(dest);
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src, o);
            o.inSampleSize = 1;
            // Doubles the sample size until the longer side fits: a 4000-pixel side goes 4000,
            // 2000, 1000, so a sample size of 4 is used.
            while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > MAX_SIDE) {
                o.inSampleSize *= 2;
            }
            o.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(src, o);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            bitmap.recycle();
        } catch (Exception e) {
            LogUtil.log(android.util.Log.ERROR, "ImageUtil", "compress failed: " + e);
        }
        return file;
    }
}

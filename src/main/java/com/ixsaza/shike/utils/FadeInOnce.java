/*
 * Image-loading listener shared through one lazily created instance: each time an image finishes
 * loading with a non-null bitmap, its URI is recorded once in a static map that every caller of
 * getInstance shares.
 */
package com.ixsaza.shike.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;

public class FadeInOnce extends SimpleImageLoadingListener {

    private static FadeInOnce instance;

    public static FadeInOnce getInstance() {
        if (instance == null) {
            instance = new FadeInOnce();
        }
        return instance;
    }

    /**
     * Keys are image URIs; a key is added only on its first successful load, and the value is
     * always true.
     */
    private static final HashMap<String, Boolean> displayedImages = new HashMap<>();

    private FadeInOnce() {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            if (!displayedImages.containsKey(imageUri)) {
                displayedImages.put(imageUri, true);
            }
        }
    }
}

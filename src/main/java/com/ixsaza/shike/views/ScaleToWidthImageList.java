/*
 * A vertical LinearLayout that, for each URL passed to display, appends a ScaleToWidthImageView
 * and asks the shared ImageLoader instance to load the image into it, keeping list order.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 一个垂直方向的容器<br/>
 * 使用ImageLoader加载并显示
 */
public class ScaleToWidthImageList extends LinearLayout {
    private ImageLoader mImageLoader;

    public ScaleToWidthImageList(Context context) {
        super(context);
        init();
    }

    public ScaleToWidthImageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaleToWidthImageList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        mImageLoader = ImageLoader.getInstance();
    }

    /**
     * Appends without removing earlier children, so a second call stacks a second set below. The
     * ImageLoader singleton must be initialized by the app before this runs.
     */
    public void display(List<String> imageUrls) {
        for (String url : imageUrls) {
            ScaleToWidthImageView iv = new ScaleToWidthImageView(getContext());
            addView(iv);
            mImageLoader.displayImage(url, iv);
        }
    }
}

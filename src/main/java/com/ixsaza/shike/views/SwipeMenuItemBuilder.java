/*
 * A fluent builder for SwipeMenuItem from the swipe menu list library. with wraps a context, each
 * setter stores one value and returns the builder, and build copies every value into a new item.
 * Unset values are passed as they stand: null background and title, width 0, white title at size
 * 16.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.baoyz.swipemenulistview.SwipeMenuItem;

public class SwipeMenuItemBuilder {
    private Context context;
    private Drawable drawable;
    private String title;
    private int width;
    /** 标题颜色(default:white) */
    private int color = Color.WHITE;
    /** 标题字体大小（default:16） */
    private int size = 16;

    private SwipeMenuItemBuilder(Context context) {
        this.context = context;
    }

    public static SwipeMenuItemBuilder with(Context context) {
        return new SwipeMenuItemBuilder(context);
    }

    /**
     * Resolves the string resource id through the context at call time, replacing any earlier
     * title.
     */
    public SwipeMenuItemBuilder title(int title) {
        this.title = context.getString(title);
        return this;
    }

    public SwipeMenuItemBuilder title(String title) {
        this.title = title;
        return this;
    }

    /**
     * Passed unchanged to SwipeMenuItem.setWidth; left at 0 if never set.
     */
    public SwipeMenuItemBuilder width(int width) {
        this.width = width;
        return this;
    }

    public SwipeMenuItemBuilder titleSize(int size) {
        this.size = size;
        return this;
    }

    public SwipeMenuItemBuilder titleColor(int color) {
        this.color = color;
        return this;
    }

    public SwipeMenuItemBuilder background(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    /**
     * Each call creates a fresh item from the current values, so one builder can make several
     * items; later setter calls do not affect items already built.
     */
    public SwipeMenuItem build() {
        SwipeMenuItem swipeMenuItem = new SwipeMenuItem(context);
        swipeMenuItem.setBackground(drawable);
        swipeMenuItem.setWidth(width);
        swipeMenuItem.setTitle(title);
        swipeMenuItem.setTitleSize(size);
        swipeMenuItem.setTitleColor(color);
        return swipeMenuItem;
    }
}

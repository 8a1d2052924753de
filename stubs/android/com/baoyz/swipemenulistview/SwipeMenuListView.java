// Stand-in for the SwipeMenuListView library: a ListView whose rows swipe left to show their menu and report a tapped menu item.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    SwipeMenuCreator creator;
    private OnMenuItemClickListener listener;
    private final int slop;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean swiping;
    private SwipeMenuLayout touched;
    private SwipeMenuLayout opened;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null || adapter instanceof SwipeMenuAdapter ? adapter : new SwipeMenuAdapter(getContext(), adapter));
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    void onMenuItemClick(SwipeMenuLayout row, int index) {
        if (listener == null || !listener.onMenuItemClick(row.position, row.menu, index)) {
            row.swipe(0);
            opened = null;
        }
    }

    private boolean isSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        return touched != null && dx > slop && dx > Math.abs(ev.getY() - downY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
            touched = child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).hasMenu() ? (SwipeMenuLayout) child : null;
            startOffset = touched == null ? 0 : touched.offset();
            if (opened != null && opened != touched) {
                opened.swipe(0);
                opened = null;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (!swiping && action == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
            swiping = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            touched.swipe(startOffset + downX - ev.getX());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Here a row opens only when released past half the menu's width, and it jumps into
            // place; the library also opens on a fling and animates the move.
            boolean open = touched.offset() > touched.menuView.getWidth() / 2f;
            touched.swipe(open ? touched.menuView.getWidth() : 0);
            opened = open ? touched : null;
            swiping = false;
        }
        return true;
    }
}

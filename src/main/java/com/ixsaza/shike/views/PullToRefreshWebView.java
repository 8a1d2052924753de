/*
 * Wraps the library's pull-to-refresh web view so that pulling works only while the page sits at
 * its top or bottom edge. A touch listener on the inner WebView saves the current mode and
 * switches to DISABLED when a gesture starts mid-page, then restores that mode when the gesture
 * ends. Gesture end also calls clearErrorScroll, which on one device brand polls until scrolling
 * stops and then dispatches a synthetic down/up pair at a fixed point that the listener ignores.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class PullToRefreshWebView extends com.handmark.pulltorefresh.library.PullToRefreshWebView {

    private WebView mRefreshView;
    /**
     * Scroll offset recorded at ACTION_DOWN; clearErrorScroll starts polling only if the page has
     * scrolled further down since then.
     */
    private float mDownScrollY;
    /**
     * Coordinates of the synthetic taps, set to -500 by each constructor before init so that the
     * listener and the polling task use the same point.
     */
    private int mErrorPressX;
    private int mErrorPressY;
    /**
     * Scroll offset seen on the previous polling pass; an unchanged value means scrolling has
     * settled.
     */
    private int mLastY;
    /**
     * True from ACTION_DOWN until the gesture ends, so the polling task sends nothing while a
     * finger is down.
     */
    private boolean mTouch = false;

    public PullToRefreshWebView(Context context) {
        super(context);
        mErrorPressY = -500;
        mErrorPressX = -500;
        init();
    }

    public PullToRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mErrorPressY = -500;
        mErrorPressX = -500;
        init();
    }

    public PullToRefreshWebView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
        mErrorPressY = -500;
        mErrorPressX = -500;
        init();
    }

    public PullToRefreshWebView(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.AnimationStyle style) {
        super(context, mode, style);
        mErrorPressY = -500;
        mErrorPressX = -500;
        init();
    }

    private void init() {
        mRefreshView = getRefreshableView();
        mRefreshView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // Pulling is disabled while the page is away from both ends and restored when the gesture ends.
        mRefreshView.setOnTouchListener(new android.view.View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Ignore the synthetic taps sent by clearErrorScroll()
                if (event.getY() == mErrorPressY && event.getX() == mErrorPressX) {
                    return false;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDownScrollY = mRefreshView.getScrollY();
                    mTouch = true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        mTouch = false;
                        // Restores the mode saved when this gesture disabled pulling; resetting it
                        // to null lets the next gesture save a mode again.
                        if (mode != null) {
                            setMode(mode);
                            mode = null;
                        }
                        clearErrorScroll();
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // Once this gesture has disabled pulling, moves skip the edge check so the
                        // saved mode is not overwritten with DISABLED.
                        if (mode != null) {
                            return false;
                        }
                        break;
                    default:
                        return false;
                }
                // Reached on ACTION_DOWN and on moves while no mode is saved; for example, a move
                // mid-page with mode BOTH saves BOTH and disables pulling.
                if (!isReadyForPullEnd() && !isReadyForPullStart()) {
                    mode = getMode();
                    setMode(PullToRefreshBase.Mode.DISABLED);
                }
                return false;
            }

            // Mode held while this listener has pulling disabled; null means nothing is held.
            private PullToRefreshBase.Mode mode;
        });
    }

    // On Meizu devices, once scrolling has settled, a tap outside the view is dispatched to stop leftover scrolling.
    private void clearErrorScroll() {
        if (Build.BRAND.toUpperCase().contains("MEIZU")
                && (getMode() == PullToRefreshBase.Mode.BOTH || getMode() == PullToRefreshBase.Mode.PULL_FROM_END)
                && !(mDownScrollY >= mRefreshView.getScrollY())) {
            mLastY = mRefreshView.getScrollY();
            mRefreshView.postDelayed(new Runnable(){

                @Override
                public void run() {
                    int y = mRefreshView.getScrollY();
                    if (!mTouch) {
                        if (mLastY != y) {
                            // For example, offsets of 800 then 850 poll again after 50 ms, while
                            // 850 seen twice sends the taps.
                            mRefreshView.postDelayed(this, 50);
                        } else {
                            long now = SystemClock.uptimeMillis();
                            mRefreshView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, mErrorPressX, mErrorPressY, 0));
                            mRefreshView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, mErrorPressX, mErrorPressY, 0));
                        }
                    }
                    mLastY = y;
                }}, 50);
        }
    }

    @Override
    public boolean isReadyForPullEnd() {
        // Content height times the scale gives the page height in view pixels, floored to a whole
        // value.
        float exactContentHeight = (float)Math.floor(mRefreshView.getContentHeight() * mRefreshView.getScale());
        // Example: content 1000 at scale 2 gives 2000; with a view height of 800, the page is
        // ready once scrollY reaches 1185.
        return mRefreshView.getScrollY() >= exactContentHeight - mRefreshView.getHeight() - 15;
    }

    @Override
    public boolean isReadyForPullStart() {
        return super.isReadyForPullStart();
    }
}

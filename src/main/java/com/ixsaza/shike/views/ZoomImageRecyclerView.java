/*
 * A RecyclerView that stretches a header view when the user drags down while the list is at its
 * very top, then animates it back on release. The rest height is captured once on the first drag;
 * each gesture moves the header by one eighth of the finger travel and stops growing about 300
 * pixels past rest. On release, zoom computes a step of one tenth of the excess and posts a
 * runnable that shrinks by that step every millisecond until rest height. A new touch sets
 * isTouch, which halts any running shrink.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ZoomImageRecyclerView extends RecyclerView {
    /**
     * SPEED_ZOOM is the number of shrink steps, DRAG_GRAVITY divides finger travel, and ALLOW_DRAG
     * is the growth limit in pixels.
     */
    private final int SPEED_ZOOM = 10, DRAG_GRAVITY = 8, ALLOW_DRAG = 300;
    private View mZoomView;
    private int mDownHeight, mHeight;
    /**
     * -1 marks that no drag is in progress.
     */
    private float mDownY = -1;
    private float mZoomDistance;
    private boolean isTouch, canDrag;
    private ViewGroup.LayoutParams mLayoutParams;
    public ZoomImageRecyclerView(Context context) {
        super(context);
        init();
    }

    public ZoomImageRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init () {
        // Turns off the over-scroll glow, so pulling at the top shows only the header stretch.
        setOverScrollMode (OVER_SCROLL_NEVER);
    }

    public void setZoomView (View zoomView) {
        mZoomView = zoomView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled;
        // Without a zoom view the list behaves like a plain RecyclerView.
        if (mZoomView == null) {
            handled = super.onTouchEvent(ev);
        }else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    // Ending the gesture resets the start point and starts the shrink back to rest
                    // height.
                    isTouch = false;
                    mDownY = -1;
                    zoom();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first MOVE of a gesture records the start, since ACTION_DOWN is not
                    // handled here.
                    if (mDownY == -1) {
                        mDownY = ev.getRawY();
                        mDownHeight = mZoomView.getHeight();
                        isTouch = true;
                        // The cast requires a LinearLayoutManager or a subclass.
                        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                        int firstPosition = layoutManager.findFirstVisibleItemPosition();
                        // dragging only zooms while the list is scrolled to the very top
                        canDrag = (firstPosition == 0 && layoutManager.findViewByPosition (firstPosition).getTop() == 0);
                        // Captured only once, so mHeight stays the rest height for every later
                        // gesture; setZoomHeight does nothing before this.
                        if (mLayoutParams == null) {
                            mHeight = mZoomView.getHeight();
                            mLayoutParams = mZoomView.getLayoutParams();
                        }
                    }
                    if (canDrag) {
                        // With mDownHeight 400 and the finger 240 pixels below the start, height
                        // is 400 + 240 / 8 = 430.
                        float height = mDownHeight + (ev.getRawY() - mDownY) / DRAG_GRAVITY;
                        if (height > mZoomView.getHeight()) {
                            // Grows while the excess is under 300 pixels; the event is consumed
                            // either way so the list does not scroll.
                            if ((mZoomView.getHeight() - mHeight) < ALLOW_DRAG) {
                                setZoomHeight((int) height);
                            }
                            return true;
                        }else if (height < mZoomView.getHeight() && mZoomView.getHeight() != mHeight) {
                            if (height > mHeight) {
                                setZoomHeight((int) height);
                                return true;
                            }else if (height < mHeight) {
                                setZoomHeight(mHeight);
                                getLayoutManager().scrollToPosition(0);
                                return true;
                            }
                        }
                    }
                    break;
            }
            handled = super.onTouchEvent(ev);
        }
        return handled;
    }

    private void zoom () {
        float curHeight = mZoomView.getHeight();
        if (curHeight != mHeight) {
            // A release at 430 with rest 400 gives a step of 30 / 10 = 3 pixels, so the shrink
            // takes ten steps.
            mZoomDistance = (curHeight - mHeight) / SPEED_ZOOM;
            post(mZoomRunnable);
        }
    }

    // shrinks the zoom view step by step back to its original height
    private Runnable mZoomRunnable = new Runnable() {
        @Override
        public void run() {
            // A new touch stops the runnable, leaving the height where it is until the next
            // release.
            if (!isTouch) {
                int height = (int) (mZoomView.getHeight() - mZoomDistance);
                // The last step clamps to rest height, so the header never ends up shorter than
                // rest.
                if (height <= mHeight) setZoomHeight(mHeight);
                else setZoomHeight(height);
                if (mZoomView.getHeight() != mHeight) {
                    postDelayed(this,1);
                }
            }
        }
    };

    private void setZoomHeight (int height) {
        if (mLayoutParams != null) {
            mLayoutParams.height = height;
            mZoomView.requestLayout();
        }
    }
}

/*
 * A vertical wheel picker on a RecyclerView, where the attached child at a fixed offset from the
 * top is the selected row and the listener receives that row's text. setParams sets the offset and
 * listener, scrolls the target position to that offset and posts a selection retry until rows
 * exist. Dragging or settling removes the highlight and reports an empty string. An idle state
 * after a drag first snaps to a whole row, and the selection is taken when that snap finishes.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.ixsaza.qingwanke.R;

/**
 * 滚轮地址选择器
 */
public class PickerView extends RecyclerView {

    /**
     * Highlighted row; reset to normal size and unselected when a scroll starts.
     */
    private TextView mTvSelect;
    private OnSelectedListener mSelectedListener;

    /** 选中项Offset */
    private int mItemOffset;
    /** 选项高度 */
    private int mItemHeight;
    /**
     * Highlighted and normal text sizes in pixels, from init.
     */
    private int mTextSizeSelect, mTextSizeNormal;
    /**
     * Marks that the current scroll came from a drag, so its idle state snaps before selecting.
     */
    private boolean mTouchScroll = false;

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setHasFixedSize(true);
        setLayoutManager(new LinearLayoutManager(getContext()));

        // Row height in pixels, used for whole-row scrolling and snapping.
        mItemHeight = getResources().getDimensionPixelOffset(R.dimen.address_dialog_item_height);
        mTextSizeSelect = getResources().getDimensionPixelOffset(com.ixsaza.chat.R.dimen.abc_text_size_medium_material);
        mTextSizeNormal = getResources().getDimensionPixelOffset(com.ixsaza.chat.R.dimen.abc_text_size_subhead_material);
    }

    /**
     * Repeats every 300 ms until a child exists at the offset, covering the time before the first
     * layout.
     */
    private Runnable mFirstSelectCallback = new Runnable() {
        @Override
        public void run() {
            if (!selectView()) {
                postDelayed(this, 300);
            }
        }
    };

    @Override
    public void onScrollStateChanged(int state) {
        switch (state) {
            case SCROLL_STATE_IDLE:
                if (mTouchScroll) {
                    mTouchScroll = false;
                    // The snap ends in another IDLE callback, and with mTouchScroll already
                    // cleared that callback selects.
                    if (!scrollToFullRow()) {
                        selectView();
                    }
                } else {
                    selectView();
                }
                break;
            // Falls into SETTLING, so a drag also clears the highlight and reports an empty
            // string.
            case SCROLL_STATE_DRAGGING:
                mTouchScroll = true;
            case SCROLL_STATE_SETTLING:
                if (mTvSelect != null) {
                    mTvSelect.setSelected(false);
                    mTvSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeNormal);
                }
                clearChildData();
                break;
        }
        super.onScrollStateChanged(state);
    }

    /**
     * Rounds the partly hidden first row to its nearer edge; with 100 px rows, top -40 scrolls 40
     * back and top -60 scrolls 40 forward. Returns true if it started a scroll.
     */
    private boolean scrollToFullRow() {
        boolean scroll = false;
        if (getChildCount() != 0) {
            int offsetY = Math.abs(getChildAt(0).getTop());
            if (offsetY != 0) {
                smoothScrollBy(0, offsetY < mItemHeight / 2 ? -offsetY : mItemHeight - offsetY);
                scroll = true;
            }
        }
        return scroll;
    }

    /**
     * Moves the first visible row to the given position in whole rows: from row 2 to 6 with 100 px
     * rows it scrolls 400 px. A first child must be attached.
     */
    public void scroll(int position) {
        int top = getChildLayoutPosition(getChildAt(0));
        smoothScrollBy(0, (position - top) * mItemHeight);
    }

    private boolean selectView() {
        // Counts from the first attached child, so the offset is a visible slot, not an adapter
        // index.
        mTvSelect = (TextView) getChildAt(mItemOffset);
        if (mTvSelect != null) {
            mTvSelect.setSelected(true);
            mTvSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeSelect);

            if (mSelectedListener != null) {
                // Reports the displayed text itself rather than an adapter item.
                mSelectedListener.onSelected(mTvSelect.getText().toString());
            }
            return true;
        }
        return false;
    }

    private void clearChildData() {
        if (mSelectedListener != null)
            mSelectedListener.onSelected("");

    }

    /**
     * With position 4 and offset 1, row 3 is scrolled to the top and row 4 sits in the selected
     * slot; selection waits for a later layout pass.
     */
    public void setParams(int position, int offset, OnSelectedListener l) {
        mItemOffset = offset;
        mSelectedListener = l;
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position - offset, 0);
        post(mFirstSelectCallback);
    }

    /**
     * 监听选择滚轮数据。
     */
    public interface OnSelectedListener {
        void onSelected(String string);
    }
}

/*
 * A vertical wheel picker built on a RecyclerView with a LinearLayoutManager, where the attached
 * child at a fixed offset from the top counts as the selected row. setParams stores that offset
 * and the listener, jumps so the wanted position lands at the offset, and posts a callback that
 * retries selection until rows are laid out. While the user drags or the list settles, the
 * highlight is removed and the listener gets null. When scrolling stops after a drag, the list
 * first snaps to a whole row, and the selection is made when that snap's own scroll goes idle.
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
public class OrderPickerView extends RecyclerView {
    /**
     * Row currently highlighted; its highlight and larger text are undone as soon as scrolling
     * begins.
     */
    private TextView mTvSelect;
    private OnSelectedListener mSelectedListener;
    /** 选中项Offset */
    private int mItemOffset;
    /** 选项高度 */
    private int mItemHeight;
    /**
     * Pixel text sizes for the highlighted row and for the rest, read once in init.
     */
    private int mTextSizeSelect, mTextSizeNormal;
    /**
     * Set by a drag so the next idle state snaps to a full row before selecting; animated scrolls
     * select directly.
     */
    private boolean mTouchScroll = false;

    public OrderPickerView(Context context) {
        super(context);
        init();
    }

    public OrderPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrderPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setHasFixedSize(true);
        setLayoutManager(new LinearLayoutManager(getContext()));

        // Row height in pixels; scroll and scrollToFullRow assume every row has exactly this
        // height.
        mItemHeight = getResources().getDimensionPixelOffset(R.dimen.address_dialog_item_height);
        mTextSizeSelect = getResources().getDimensionPixelOffset(com.ixsaza.chat.R.dimen.abc_text_size_medium_material);
        mTextSizeNormal = getResources().getDimensionPixelOffset(com.ixsaza.chat.R.dimen.abc_text_size_subhead_material);
    }

    /**
     * Right after setParams the list may not have laid out children yet, so selection is retried
     * every 300 ms until a child exists at the offset.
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
                    // A snap starts a new smooth scroll whose end reports IDLE again; mTouchScroll
                    // is already false then, so that second call selects.
                    if (!scrollToFullRow()) {
                        selectView();
                    }
                } else {
                    selectView();
                }
                break;
            // No break here: a drag also runs the SETTLING branch, clearing the highlight and
            // sending null.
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
     * Snaps to the nearer row edge based on how far the first child is cut off. With 100 px rows,
     * a first child at top -30 scrolls back 30; at -70 it scrolls forward 30. Returns whether a
     * scroll was started.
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
     * Scrolls by whole rows from the first attached child's position; with row 3 on top, position
     * 5 and 100 px rows, it scrolls 200 px. Needs at least one attached child.
     */
    public void scroll(int position) {
        int top = getChildLayoutPosition(getChildAt(0));
        smoothScrollBy(0, (position - top) * mItemHeight);
    }

    private boolean selectView() {
        // mItemOffset counts attached children from the first visible one, not adapter positions.
        mTvSelect = (TextView) getChildAt(mItemOffset);
        if (mTvSelect != null) {
            mTvSelect.setSelected(true);
            mTvSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeSelect);
            if (mSelectedListener != null) {
                // The row's tag is read as an int adapter position and passed to the adapter to
                // fetch the item for the listener.
                mSelectedListener.onSelected(((OrderPickerAdapter) getAdapter()).getAddressByPosition((int) mTvSelect.getTag()));
            }
            return true;
        }
        return false;
    }

    private void clearChildData() {
        if (mSelectedListener != null) {
            mSelectedListener.onSelected(null);
        }
    }

    /**
     * Scrolling to position - offset puts the target at the offset-th child: position 5, offset 2
     * puts row 3 on top and row 5 third. Selection is posted because layout happens later.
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
        void onSelected(AddressOrderDialog.BaseAddress baseAddress);
    }
}

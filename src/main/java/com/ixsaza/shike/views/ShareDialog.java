/*
 * A dialog anchored to the bottom of the screen that shows a grid of share targets from
 * ShareAdapter and closes on an outside touch. Clicks go straight to the caller's item listener,
 * which compares the clicked position with the POSITION_ constants. The constructor sets the
 * layout, finds the grid, then attaches adapter and listener.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.ShareAdapter;

public class ShareDialog extends Dialog {
    private GridView mGv;

    /**
     * Receives the grid position; the constants below name positions 0 to 3, matching the order in
     * which ShareAdapter lists targets.
     */
    private AdapterView.OnItemClickListener listener;
    /** QQ分享 */
    public static final int POSITION_QQ = 0;
    /** QQ空间 */
    public static final int POSITION_QZONE = 1;
    /** 微信好友 */
    public static final int POSITION_WECHAT = 2;
    /** 朋友圈 */
    public static final int POSITION_WECHAT_MOMENT = 3;

    public ShareDialog(Context context, AdapterView.OnItemClickListener listener) {
        super(context, R.style.BottomToTopDialogTheme);
        this.listener = listener;
        // Must come before findViews, since the grid only exists once the layout is set.
        setContentView(R.layout.dialog_share);
        findViews();
        init();
        setListeners();
    }

    private void findViews() {
        mGv = (GridView) findViewById(R.id.gv);
    }

    private void init() {
        getWindow().setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        mGv.setAdapter(new ShareAdapter());
    }

    private void setListeners() {
        mGv.setOnItemClickListener(listener);
    }
}

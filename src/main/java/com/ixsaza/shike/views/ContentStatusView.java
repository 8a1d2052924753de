/*
 * Shows a placeholder for loading, failed and empty states, and hides itself once content has
 * loaded. The loading indicator only appears after a 200 ms delayed handler message, so fast loads
 * never flash it. fail() and empty() cancel that pending message before they show their own state.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsaza.qingwanke.R;

public class ContentStatusView extends LinearLayout {

    public static final int MSG_SHOW_LOADING = 0;
    private View v_loading, v_loading_fail, v_reload;
    private TextView tv_empty;

    /**
     * Shows the loading view when the delayed message arrives. The handler is bound to the looper
     * of the thread that creates the view.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_LOADING:
                    v_loading.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    public ContentStatusView(Context context) {
        super(context);
        init();
    }

    public ContentStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated without attaching and then added, so the layout becomes a single child of this
        // LinearLayout.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.view_content_status, this, false));
        v_loading = findViewById(R.id.v_loading);
        v_loading_fail = findViewById(R.id.v_loading_fail);
        v_reload = findViewById(R.id.v_reload);
        tv_empty = (TextView) findViewById(R.id.v_empty);

        // Every new instance starts in the loading state.
        progress();
    }

    /**
     * Hides every state at once and schedules the loading view to appear 200 ms later.
     */
    public void progress() {
        v_loading.setVisibility(GONE);
        handler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, 200);
        v_loading_fail.setVisibility(GONE);
        tv_empty.setVisibility(GONE);
    }

    public void fail() {
        handler.removeMessages(MSG_SHOW_LOADING);
        v_loading.setVisibility(GONE);
        v_loading_fail.setVisibility(VISIBLE);
        tv_empty.setVisibility(GONE);
    }

    public void empty(@StringRes int text) {
        empty(getResources().getString(text));
    }

    public void empty(String text) {
        handler.removeMessages(MSG_SHOW_LOADING);
        v_loading.setVisibility(GONE);
        v_loading_fail.setVisibility(GONE);
        tv_empty.setVisibility(VISIBLE);
        tv_empty.setText(text);
    }

    /**
     * Only hides the whole view and leaves the inner state as it is. reset() goes back to the
     * loading state and makes the view visible again.
     */
    public void success() {
        setVisibility(GONE);
    }

    public void reset() {
        progress();
        setVisibility(VISIBLE);
    }

    /**
     * Lets callers check whether the failure state, with its reload button, is currently shown.
     */
    public boolean isFailShow() {
        return v_loading_fail.getVisibility() == VISIBLE;
    }

    public void setOnFailClickListener(View.OnClickListener listener) {
        v_reload.setOnClickListener(listener);
    }
}

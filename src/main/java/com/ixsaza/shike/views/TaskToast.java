/*
 * Shows a text banner as a system alert window across the top of the screen, above other apps.
 * setText and show only post messages to the Handler, which is bound to the Looper of the thread
 * that created the object, so text changes and attaching run on that thread in queue order.
 * dismiss removes the view directly on the caller's thread. The shown flag is the shared state: it
 * turns true only after addView succeeds and false only after removeView succeeds, so the view is
 * never added or removed twice.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixsaza.chat.R;

public class TaskToast {
    public static final int MSG_SHOW = 0, MSG_ATTACH = 1;
    private View view;
    private TextView textView;
    private Context context;
    private boolean shown = false;
    private WindowManager wm;
    private WindowManager.LayoutParams params;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW:
                    // show() only queues MSG_ATTACH, so the text below is set before the queued
                    // message attaches the view.
                    show();
                    textView.setText(msg.obj.toString());
                    break;
                case MSG_ATTACH:
                    // adds the floating view to the window if it is not attached yet
                    if (!shown) {
                        try {
                            wm.addView(view, params);
                            shown = true;
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    public TaskToast(Context context, View view) {
        this.context = context;
        this.view = view;


        textView = (TextView) view.findViewById(R.id.text);

        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The WRAP_CONTENT height set here is overridden at the end of the constructor, so the
        // banner is always 100 pixels tall.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER | Gravity.TOP;

        // A system alert window draws over other apps; if the overlay permission is missing,
        // addView throws, the exception is printed and shown stays false.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input keeps going to the window underneath the banner.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        params.x = 0;
        params.y = 0;

        // 设置悬浮窗口长宽数据
        params.height = 100;
    }

    /**
     * Can be called from any thread, since it only queues MSG_SHOW; the text is applied when the
     * handler processes it.
     */
    public void setText (String text) {
        Message msg = new Message();
        msg.obj = text;
        msg.what = MSG_SHOW;
        handler.sendMessage(msg);
    }

    public void show () {
        handler.sendEmptyMessage(MSG_ATTACH);
    }

    public void dismiss () {
        if (shown) {
            try {
                wm.removeView(view);
                shown = false;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reflects only completed attaches, so right after show() returns this is still false until
     * the queued message runs.
     */
    public boolean isShown () {
        return shown;
    }
}

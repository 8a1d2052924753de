package com.ixsaza.shike.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Verification-code button: a 60 s count-down kept under a key, so it goes on when the screen is
 * opened again.
 */
public class CodeButton extends Button {
    private static final long COUNT_DOWN = 60 * 1000;
    private SharedPreferences prefs;
    private String key;
    private int formatResId;
    private CharSequence label;
    private boolean counting;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public CodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(String key, int formatResId) {
        this.key = key;
        this.formatResId = formatResId;
        label = getText();
        prefs = getContext().getSharedPreferences("CodeButton", Context.MODE_PRIVATE);
        update();
    }

    public void start() {
        prefs.edit().putLong(key, SystemClock.elapsedRealtime() + COUNT_DOWN).apply();
        update();
    }

    private void update() {
        removeCallbacks(tick);
        long left = (prefs.getLong(key, 0) - SystemClock.elapsedRealtime() + 999) / 1000;
        // More than a full count-down left means the end was stored before a reboot.
        if (left > 0 && left <= COUNT_DOWN / 1000) {
            counting = true;
            setEnabled(false);
            setText(getContext().getString(formatResId, left));
            postDelayed(tick, 1000);
        } else if (counting) {
            counting = false;
            setText(label);
            setEnabled(true);
        }
    }
}

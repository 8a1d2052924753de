// Stand-in for the TSnackbar library: shows the text over the given view for a moment.
package com.baiiu.tsnackbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TSnackbar {
    private static final long DURATION = 2000;

    private final View view;
    private final CharSequence text;
    private final Prompt prompt;

    private TSnackbar(View view, CharSequence text, Prompt prompt) {
        this.view = view;
        this.text = text;
        this.prompt = prompt;
    }

    public static TSnackbar make(View view, CharSequence text, Prompt prompt) {
        return new TSnackbar(view, text, prompt);
    }

    public void show() {
        final ViewGroup content = (ViewGroup) view.getRootView().findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        int[] at = new int[2];
        int[] base = new int[2];
        view.getLocationInWindow(at);
        content.getLocationInWindow(base);
        final TextView bar = new TextView(view.getContext());
        int pad = (int) (12 * view.getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);
        bar.setGravity(Gravity.CENTER);
        bar.setTextColor(0xffffffff);
        bar.setBackgroundColor(prompt.color);
        bar.setText(text);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        lp.topMargin = Math.max(0, at[1] - base[1]);
        content.addView(bar, lp);
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(bar);
            }
        }, DURATION);
    }
}

/*
 * Small builder for showing a short text message: with() captures a Context or a View, text() sets
 * the message, and show() displays it. A custom-layout Toast is used unless isDown is false, a
 * view was given and the device is KitKat or newer, in which case a TSnackbar success prompt is
 * shown on that view.
 */
package com.ixsaza.shike.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baiiu.tsnackbar.LUtils;
import com.baiiu.tsnackbar.Prompt;
import com.baiiu.tsnackbar.TSnackbar;
import com.ixsaza.qingwanke.R;

public class Tips {

    private View view;
    private String text = "";
    private Context context;

    private Tips(Context context) {
        this.context = context;
    }

    private Tips(View view) {
        this.view = view;
    }

    public static Tips with(Context context) {
        return new Tips(context);
    }

    public static Tips with(View view) {
        return new Tips(view);
    }

    /**
     * Null is ignored, so the previous text, empty by default, is kept.
     */
    public Tips text(String text) {
        if (text != null) {
            this.text = text;
        }
        return this;
    }

    /**
     * Passes true, so this overload always shows a Toast.
     */
    public void show() {
        show(true);
    }


    public void show(boolean isDown) {
        if (LUtils.belowKitKat() || isDown || view == null) {
            // Tips created from a Context have no view
            Context ctx = view != null ? view.getContext() : context;
            Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);

            // The inflated R.layout.toast view with its tv TextView replaces the Toast's default
            // view, so the text set here is what appears.
            View root = LayoutInflater.from(ctx).inflate(R.layout.toast, null, false);
            TextView textview = (TextView) root.findViewById(R.id.tv);
            textview.setText(text);

            toast.setView(root);
            toast.show();
            return;
        }
        TSnackbar.make(view, text, Prompt.SUCCESS).show();
    }
}

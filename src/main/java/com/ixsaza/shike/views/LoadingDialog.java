/*
 * A full-screen loading dialog with an optional message. The Builder creates the dialog
 * immediately and applies cancelable at once, but it only sets the message after show(). The
 * content view is set in onCreate, which runs during the first show.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.ixsaza.qingwanke.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
    }

    /**
     * Call only after the dialog has been shown; before that the content view is not set and the
     * text view cannot be found.
     */
    public void contents(String message) {
        TextView textView = (TextView) findViewById(com.ixsaza.chat.R.id.text);
        textView.setText(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FILL makes the window cover the whole screen.
        getWindow().setGravity(Gravity.FILL);
        setContentView(R.layout.dialog_loading);
    }

    public static class Builder {
        private LoadingDialog dialog;
        private String message;

        public Builder(Context context) {
            dialog = new LoadingDialog(context);
        }

        public Builder cancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public LoadingDialog show() {
            dialog.show();

            // A null message leaves the text from the layout unchanged.
            if (message != null) {
                dialog.contents(message);
            }

            return dialog;
        }

        public Builder content(String text) {
            this.message = text;
            return this;
        }
    }
}

/*
 * Builds a light-themed MaterialDialog whose body is a custom layout with an HTML text area and
 * two buttons of its own. content renders HTML into the text view; positiveText and negativeText
 * show the layout's buttons, which call the saved ButtonCallback and then dismiss the dialog that
 * show() stored. An image getter serves bitmaps from an in-memory map and, for missing ones,
 * starts a load whose completion stores the bitmap and re-renders the text. The buttons depend on
 * show() having run, and image re-rendering depends on content() having run.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixsaza.qingwanke.R;

import java.util.HashMap;

public class TipsDialogBuilder extends MaterialDialog.Builder {

    View view;
    TextView textView;
    MaterialDialog.ButtonCallback callback;
    MaterialDialog dialog;

    /**
     * The inflated layout becomes the custom view; true asks the library to wrap it in a scroll
     * view.
     */
    public TipsDialogBuilder(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.dialog_get_task_fail, null);
        customView(view, true);
        theme(Theme.LIGHT);
    }

    @Override
    public TipsDialogBuilder callback(MaterialDialog.ButtonCallback callback) {
        super.callback(callback);
        this.callback = callback;
        return this;
    }

    // returns cached images, starting a load for ones not cached yet
    final Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            // The map is keyed by the image source URL.
            Bitmap bitmap = buffer.get(source);
            BitmapDrawable drawable = null;
            if (bitmap == null) {
                // Returns null for now; failed loads are never stored, so a later call with the
                // same source starts a new load.
                loadImage(source);
            }else {
                drawable = new BitmapDrawable(bitmap);
            }
            return drawable;
        }
    };

    HashMap<String, Bitmap> buffer = new HashMap<>();

    private void loadImage(final String source) {
        ImageLoader.getInstance().loadImage(source, new ImageLoadingListener() {

            @Override public void onLoadingStarted(String imageUri, View view) {}

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // After storing the bitmap, the HTML held in the text view's tag is parsed again
                // with imageGetter, which can now return a drawable for this source.
                buffer.put(source, loadedImage);
                textView.setText(Html.fromHtml(textView.getTag().toString(), imageGetter, null));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    @Override
    public TipsDialogBuilder content(CharSequence content) {
        // textView is assigned only here, and the image load callback uses it, so content must be
        // called before any image finishes loading.
        textView = (TextView) view.findViewById(com.ixsaza.chat.R.id.text);
        // No image getter is passed, so this call starts no image loads.
        textView.setText(Html.fromHtml(content.toString()));
        textView.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public TipsDialogBuilder content(int content) {
        // Resolves the string resource and delegates to the CharSequence version.
        return content(context.getString(content));
    }

    public TipsDialogBuilder positiveText(String text) {
        TextView button = ((TextView)view.findViewById(R.id.button2));
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is optional and the dialog is dismissed either way; dialog is set
                // only by show(), so the button must not be clicked before that.
                if (callback != null) {
                    callback.onPositive(dialog);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public TipsDialogBuilder negativeText(String text) {
        // The negative action uses button1 and the positive action uses button2.
        TextView button = ((TextView)view.findViewById(R.id.button1));
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onNegative(dialog);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    @Override
    public MaterialDialog show() {
        // Stored so the custom button listeners can pass it to the callback and dismiss it.
        dialog = super.show();
        return dialog;
    }

}

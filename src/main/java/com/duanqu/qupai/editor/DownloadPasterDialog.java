/*
 * Shows a frameless, masked dialog with a left and a right example image and a single download
 * button whose text is a string resource id. newInstance packs the URL array and the title id into
 * the fragment arguments, which onCreateView reads back. A button click notifies the download
 * listener and dismisses the dialog. A back press or an outside touch is forwarded to an optional
 * DialogInterface.OnCancelListener instead. Neither listener is kept in the arguments, so a
 * recreated fragment has none until they are set again.
 */
package com.duanqu.qupai.editor;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.uil.UILOptions;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DownloadPasterDialog extends DialogFragment {
    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";

    public interface OnImmediatelyDownloadClick {
        void onImmediatelyDownloadClick();
    }

    private OnImmediatelyDownloadClick listener;
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * The url array must hold at least two entries, because only indexes 0 and 1 are displayed.
     * title must be a string resource id, since setText(int) resolves it as one.
     */
    public static DownloadPasterDialog newInstance(String[] url, int title) {
        DownloadPasterDialog dialog = new DownloadPasterDialog();
        Bundle args = new Bundle();
        args.putStringArray(KEY_URL, url);
        args.putInt(KEY_TITLE, title);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setOnImmediatelyDownloadClickListener(OnImmediatelyDownloadClick listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog_Overlay_Fullscreen_Mask);
    }

    /**
     * This is reached only on cancellation by back or outside touch. The button path calls
     * dismiss(), which does not cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Making the dialog cancelable by outside touch is what feeds onCancel and the cancel
        // listener.
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);

        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.applyFontByInflate(getActivity(), R.layout.qupai_layout_overlay_example, container, false);
        TextView download = (TextView) view.findViewById(R.id.download_immediately);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImmediatelyDownloadClick();
                }
                // The dialog dismisses whether or not a download listener is set.
                dismiss();
            }
        });
        download.setText(getArguments().getInt(KEY_TITLE));
        ImageView leftImage = (ImageView) view.findViewById(R.id.image_left);
        ImageView rightImage = (ImageView) view.findViewById(R.id.image_right);
        String[] url = getArguments().getStringArray(KEY_URL);
        // Each image loads asynchronously through the shared ImageLoader with the LOCAL display
        // options.
        ImageLoader.getInstance().displayImage(url[0], leftImage, UILOptions.LOCAL);
        ImageLoader.getInstance().displayImage(url[1], rightImage, UILOptions.LOCAL);
        return view;
    }

    @Override
    public void onResume() {
        // Sets the window to 285 by 195 dp in pixels, for example 570 by 390 px at density 2.
        getDialog().getWindow().setLayout((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                285, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        195, getResources().getDisplayMetrics()));
        super.onResume();
    }
}

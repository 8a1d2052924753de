/*
 * Shows a frameless, masked dialog that offers to download one font item, with its banner image
 * and title, a download button and a cancel button. The VideoEditBean travels as a Serializable in
 * the fragment arguments: newInstance stores it and onCreateView reads it back, so the fragment
 * must be built through newInstance. The listener gets onDownloadClick with that bean, or
 * onCancelClick for the cancel button, a back press or a touch outside. The listener is a plain
 * field and is not kept in the arguments, so a fragment recreated by the system has no listener
 * until one is set again.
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

import com.duanqu.qupai.bean.VideoEditBean;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.uil.UILOptions;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DownloadFontDialog extends DialogFragment {
    private static final String KEY_DATA = "data";

    public interface OnDownloadClick {
        void onDownloadClick(VideoEditBean data);

        void onCancelClick();
    }

    /**
     * This field may be null, and every call site checks it before use.
     */
    private OnDownloadClick listener;

    public static DownloadFontDialog newInstance(VideoEditBean data) {
        DownloadFontDialog dialog = new DownloadFontDialog();
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATA, data);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnImmediatelyDownloadClickListener(OnDownloadClick listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog_Overlay_Fullscreen_Mask);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelClick();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // An outside touch cancels the dialog, which routes through onCancel to the listener.
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);
        return d;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.applyFontByInflate(getActivity(), R.layout.qupai_layout_overlay_font_download, container, false);
        TextView download = (TextView) view.findViewById(R.id.download_immediately);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The bean is read from the arguments again at click time, so the view does
                    // not need to keep a reference to it.
                    listener.onDownloadClick((VideoEditBean) getArguments().getSerializable(KEY_DATA));
                }
                // The dialog dismisses after the callback even when no listener is set.
                dismiss();
            }
        });
        TextView cancel = (TextView) view.findViewById(R.id.download_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelClick();
                }
                dismiss();
            }
        });

        ImageView image = (ImageView) view.findViewById(R.id.banner);
        TextView name = (TextView) view.findViewById(R.id.font_item_name);
        VideoEditBean data = (VideoEditBean) getArguments().getSerializable(KEY_DATA);
        // This requires a non-null bean in the arguments, because a missing key yields null and
        // this call would throw.
        ImageLoader.getInstance().displayImage(data.getBannerURIString(), image, UILOptions.LOCAL);
        name.setText(data.getTitle());
        return view;
    }

    @Override
    public void onResume() {
        // Sets the window to 315 by 250 dp converted to pixels, for example 630 by 500 px at
        // density 2. It runs in onResume, when the dialog's window exists.
        getDialog().getWindow().setLayout((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                315, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        250, getResources().getDisplayMetrics()));
        super.onResume();
    }
}

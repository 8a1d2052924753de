/*
 * Shows a full-screen balloon tip with a fixed batch-change text, placed above a point given by
 * top, left and height in the arguments. It bounces for a while and then dismisses itself.
 * onCreateView measures the text to set the tip's margins. onStart then stretches the window over
 * the whole display, so those margins count from the screen's corner. STYLE_NO_INPUT keeps the
 * window from taking input, so touches reach what lies beneath it.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;

public class DynamicChangeBatchTip extends DialogFragment {
    public static final String KEY_TOP = "top";
    public static final String KEY_LEFT = "left";
    public static final String KEY_HEIGHT = "height";
    private DialogInterface.OnDismissListener mOnDismissListener;
    public static final int CHANGE_OVERLAYBATCH_TIP = 5;

    /**
     * The arguments are pixel values. top is the reference line, height is the gap kept above it,
     * and left is the horizontal reference.
     */
    public static DynamicChangeBatchTip newInstance(int top, int left,
                                                    int height) {
        DynamicChangeBatchTip tip = new DynamicChangeBatchTip();
        Bundle args = new Bundle();
        args.putInt(KEY_LEFT, left);
        args.putInt(KEY_TOP, top);
        args.putInt(KEY_HEIGHT, height);
        tip.setArguments(args);
        return tip;
    }

    public void setmOnDismissListener(DialogInterface.OnDismissListener mOnDismissListener) {
        this.mOnDismissListener = mOnDismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(STYLE_NO_INPUT, R.style.Theme_Dialog_Overlay_Fullscreen);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tip view must sit inside a FrameLayout, because its layout params are cast to
        // FrameLayout.LayoutParams below.
        View view = FontUtil.applyFontByInflate(getActivity(), R.layout.balloon_tip_qupai_diy_batch, null);
        TextView tip_text = (TextView) view.findViewById(R.id.tip_text);
        tip_text.setText(R.string.qupai_diy_guide_tip_batch);
        View tip = view.findViewById(R.id.tip);
        int mLeft = getArguments().getInt(KEY_LEFT);
        int mTop = getArguments().getInt(KEY_TOP);
        int mHeight = getArguments().getInt(KEY_HEIGHT);

        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                150, getResources().getDisplayMetrics());

        int textW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                120, getResources().getDisplayMetrics());

        ViewGroup.MarginLayoutParams lp = (FrameLayout.LayoutParams) tip.getLayoutParams();
        // The text is measured at a 120 dp width, narrower than the 150 dp tip, so that its height
        // can be known before the view is laid out.
        StaticLayout textLayout = TextDynamicLayout.generateStaticLayout(tip_text.getText(),
                tip_text.getPaint(), textW, Layout.Alignment.ALIGN_CENTER, 1, 0, true);
        // The tip's bottom edge lands height pixels above top. For example, top 800, height 100
        // and a 60 px text block give topMargin 640.
        lp.topMargin = mTop - mHeight - textLayout.getHeight();

        // The comparison uses raw pixels. A left value under 20 moves the tip 10 dp right of it,
        // and any other value moves it 10 dp left of it.
        if (mLeft < 20) {
            lp.leftMargin = mLeft + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
        } else {
            lp.leftMargin = mLeft - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
        }
        lp.width = width;
        setCancelable(true);
        startAnimation(tip);
        return view;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    private void startAnimation(View view) {
        // The view slides from 50 px above its place down to its place over 1000 ms. With 6
        // reverse repeats it plays 7 times in about 7 seconds and ends at its resting position.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -50, 0);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(6);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        view.setAnimation(translateAnimation);
        translateAnimation.start();
        // The listener is attached after start(), and it still receives the end callback, which
        // dismisses the tip automatically.
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        final Window window = getDialog().getWindow();
        // The window lays out over the full screen, including under the decor. Sizing it to the
        // display makes the margins set earlier screen-relative.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        DisplayMetrics outMetrics = getView().getResources().getDisplayMetrics();
        window.setLayout(outMetrics.widthPixels, outMetrics.heightPixels);
        super.onStart();
    }
}

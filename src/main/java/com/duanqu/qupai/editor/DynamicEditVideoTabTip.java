/*
 * Shows a full-screen balloon tip above one tab of a row of 75 dp-wide tabs, with the anchor arrow
 * pointing at the chosen tab's centre. The left argument is a tab index: 0, 1 or 2, and any other
 * value means the last tab, which is measured from the right edge. onCreateView measures the text
 * and picks a layout. Multi-line text gets a fixed-width, centred tip with the arrow shifted to
 * the tab. Single-line text gets a tip centred on the tab when it fits, or else an arrow shift.
 * The tip bounces for about 7 seconds and then dismisses itself, and the window ignores input.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;

public class DynamicEditVideoTabTip extends DialogFragment {
    public static final String KEY_TOP = "top";
    public static final String KEY_LEFT = "left";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_TEXT = "text";
    private DialogInterface.OnDismissListener mOnDismissListener;
    public static final int CHANGE_OVERLAYBATCH_TIP = 5;

    public static DynamicEditVideoTabTip newInstance(int top, int left,
                                                     int height, String text) {
        DynamicEditVideoTabTip tip = new DynamicEditVideoTabTip();
        Bundle args = new Bundle();
        args.putInt(KEY_LEFT, left);
        args.putInt(KEY_TOP, top);
        args.putInt(KEY_HEIGHT, height);
        args.putString(KEY_TEXT, text);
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
        View view = FontUtil.applyFontByInflate(getActivity(), R.layout.balloon_tip_qupai_tab_new, null);
        TextView tip_text = (TextView) view.findViewById(R.id.tip_text);
        tip_text.setText(getArguments().getString(KEY_TEXT));
        View tip = view.findViewById(R.id.tip);
        View anchor = view.findViewById(R.id.tip_anchor);
        int mLeft = getArguments().getInt(KEY_LEFT);
        int mTop = getArguments().getInt(KEY_TOP);
        int mHeight = getArguments().getInt(KEY_HEIGHT);

        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                342, getResources().getDisplayMetrics());

        int textW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                312, getResources().getDisplayMetrics());

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tip.getLayoutParams();
        String text = getArguments().getString(KEY_TEXT);
        // The text is laid out at its natural width, capped at 312 dp, so a short text gives a
        // narrow single-line layout and a long one wraps.
        float dTextWidth = StaticLayout.getDesiredWidth(text, tip_text.getPaint());
        StaticLayout textLayout = TextDynamicLayout.generateStaticLayout(text,
                tip_text.getPaint(), (int) Math.min(dTextWidth, textW), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
        // The tip's bottom edge lands height pixels above top. For example, top 900, height 80 and
        // a 50 px text block give topMargin 770.
        lp.topMargin = mTop - mHeight - textLayout.getHeight();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // This is the screen-left offset of the centred 342 dp tip. For example, at density 2 on a
        // 1080 px screen it is (1080 - 684) / 2 = 198 px.
        int left = (int) ((screenWidth - maxWidth) / 2F);

        LinearLayout.LayoutParams alp = (LinearLayout.LayoutParams) anchor.getLayoutParams();
        // Each tab is 75 dp wide, so tab i has its centre at step * (i + 0.5) from its reference
        // edge.
        float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                75, getResources().getDisplayMetrics());
        if (textLayout.getLineCount() > 1) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    342, getResources().getDisplayMetrics());
            if (mLeft == 0) {
                alp.gravity = Gravity.LEFT;
                // The arrow's margin is the tab centre in tip coordinates minus the anchor's
                // layout width. For example, with step 150 px and left 198, tab 1 gives 225 - 198
                // - width.
                alp.leftMargin = (int) (step * 0.5) - left - alp.width;
            } else if (mLeft == 1) {
                alp.gravity = Gravity.LEFT;
                alp.leftMargin = (int) (step * 1.5) - left - alp.width;
            } else if (mLeft == 2) {
                alp.gravity = Gravity.LEFT;
                alp.leftMargin = (int) (step * 2.5) - left - alp.width;
            } else {
                // For the last tab, the arrow is simply pinned 37 dp from the tip's right edge.
                alp.gravity = Gravity.RIGHT;
                alp.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        37, getResources().getDisplayMetrics());
            }
        } else {
            // The 30 dp added to the text width accounts for the balloon's padding, so this is the
            // width the single-line tip is treated as having.
            float textWidth = (textLayout.getWidth() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    30, getResources().getDisplayMetrics()));
            if (mLeft == 0) {
                // Centring the tip on the tab would push it past the left edge whenever half its
                // width exceeds the tab centre. In that case the tip stays put and only the arrow
                // moves to the centre.
                if (textWidth / 2F > step / 2F) {
                    alp.gravity = Gravity.LEFT;
                    alp.leftMargin = (int) (step * 0.5) - alp.width;
                } else {
                    lp.leftMargin = (int) (step / 2F - textWidth / 2F);
                }
            } else if (mLeft == 1) {
                if (textWidth / 2F > step * 1.5) {
                    alp.gravity = Gravity.LEFT;
                    alp.leftMargin = (int) (step * 1.5) - alp.width;
                } else {
                    // If it fits, the tip is shifted so that its centre sits on the tab. For
                    // example, with step 150 px and textWidth 200, the margin is 225 - 100 = 125
                    // px.
                    lp.leftMargin = (int) (step * 1.5 - textWidth / 2F);
                }
            } else if (mLeft == 2) {
                if (textWidth / 2F > step * 2.5) {
                    alp.gravity = Gravity.LEFT;
                    alp.leftMargin = (int) (step * 2.5) - alp.width;
                } else {
                    lp.leftMargin = (int) (step * 2.5 - textWidth / 2F);
                }
            } else {
                // The last tab is measured from the right edge, with its centre half a step in, so
                // the tip is right-aligned and right margins are used.
                lp.gravity = Gravity.RIGHT;
                if (textWidth / 2F > step * 0.5) {
                    alp.gravity = Gravity.RIGHT;
                    alp.rightMargin = (int) (step * 0.5) - alp.width;
                } else {
                    lp.rightMargin = (int) (step * 0.5 - textWidth / 2F);
                }
            }

        }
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
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -50, 0);
        // The view slides from 50 px above its place over 1000 ms, repeated 6 times in reverse.
        // That is 7 runs, ending at rest, after which the end callback dismisses the tip.
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(6);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        view.setAnimation(translateAnimation);
        translateAnimation.start();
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
        // The window spans the whole screen, ignoring decor insets, so the margins computed in
        // onCreateView are screen-relative.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        DisplayMetrics outMetrics = getView().getResources().getDisplayMetrics();
        window.setLayout(outMetrics.widthPixels, outMetrics.heightPixels);
        super.onStart();
    }
}

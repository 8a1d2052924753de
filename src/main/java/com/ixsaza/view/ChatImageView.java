/*
 * Keeps the width from super's measurement and replaces the height with width times the ratio; a
 * ratio of zero or less leaves super's measurement as it is.
 */
package com.ixsaza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Chat photo whose height is its width times the photo's height/width ratio.
 */
public class ChatImageView extends ImageView {
    private float heightRatio;

    public ChatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeightRatio(float ratio) {
        if (ratio != heightRatio) {
            heightRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (heightRatio > 0) {
            int width = getMeasuredWidth();
            // With width 400 and ratio 0.75 the height is 300; the limits of the height spec are
            // not applied.
            setMeasuredDimension(width, (int) (width * heightRatio));
        }
    }
}

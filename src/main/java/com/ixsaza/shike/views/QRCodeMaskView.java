/*
 * Draws a scanner overlay: a centered square whose side is two thirds of the smaller dimension is
 * left clear while the rest is tinted, with a moving horizontal line, a tip above the square and
 * four corner bitmaps. The line advances by wall time elapsed since the previous frame, and paint
 * ends with invalidate, so drawing repeats continuously. init loads the text and bitmaps once.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.ixsaza.qingwanke.R;

public class QRCodeMaskView extends View {
    String tips;
    Rect scanArea = new Rect();
    Paint paint = new Paint();
    Bitmap right_angle[];
    /**
     * Corner drawables, placed by paint in the order top-left, top-right, bottom-left,
     * bottom-right.
     */
    int angleId[] = {R.drawable.right_angle_0, R.drawable.right_angle_1, R.drawable.right_angle_2, R.drawable.right_angle_3};

    public QRCodeMaskView(Context context) {
        super(context);
        init(null, 0);
    }

    public QRCodeMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public QRCodeMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Starts beyond any view height, so the first frame resets the line to the square's top.
     */
    float scanLineY = 1000000;
    /**
     * Line speed in pixels per second, set to 30 dp in init.
     */
    float dy = 1;
    /**
     * Time of the previous frame, used for the line's step.
     */
    long time = 0;

    private void init(AttributeSet attrs, int defStyle) {
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(dip2px(getContext(), 2));
        paint.setTextSize(sp2px(getContext(), 18));
        tips = getContext().getString(R.string.scan_tips);

        dy = dip2px(getContext(), 30);
        right_angle = new Bitmap[angleId.length];
        for (int i = 0; i < angleId.length; i++)
            right_angle[i] = BitmapFactory.decodeResource(getResources(), angleId[i]);

        time = System.currentTimeMillis();
    }

    public static float dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Scales by display density and adds 0.5: 30 dip at density 2 gives 60.5 px.
        return dipValue * scale + 0.5f;
    }

    public static float sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (spValue * fontScale + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint(canvas, getWidth(), getHeight());
    }

    /**
     * 切记不能让它走过于耗时的插值运算
     */
    public void paint(Canvas canvas, int width, int height) {
        // With a 900×1600 view, r is 300 and the square spans x 150 to 750 and y 500 to 1100.
        int centerY = height / 2;
        int r = Math.min(width, height) / 3;

        int top = centerY - r;
        scanArea.set(width / 2 - r, top, width / 2 + r, centerY + r);
        canvas.save();
        // The XOR clip leaves only the area outside the square paintable, so drawColor tints
        // everything but the scan area; restore removes the clip before the rest is drawn.
        canvas.clipRect(scanArea, Region.Op.XOR);
        canvas.drawColor(0x88000000);
        canvas.restore();

        // Seconds since the last frame times dy; 16 ms at 60 px/s moves the line about 1 px.
        float active_time = (System.currentTimeMillis() - time) / 1000f;
        scanLineY += dy * active_time;

        // In the 900×1600 example this is 1100, the square's bottom edge.
        int scanLineBorder = height - top;

        if (scanLineY >= scanLineBorder) {
            scanLineY = top;
        }

        paint.setColor(0xaa00ff00);
        canvas.drawLine(scanArea.left, scanLineY, scanArea.right, scanLineY, paint);

        paint.setColor(0xffffffff);
        // Baseline sits half a text size above the square, centered by the paint's alignment.
        canvas.drawText(tips, width / 2, top - paint.getTextSize() / 2, paint);

        canvas.drawBitmap(right_angle[0], scanArea.left, scanArea.top, paint);
        canvas.drawBitmap(right_angle[1], scanArea.right - right_angle[1].getWidth(), scanArea.top, paint);
        canvas.drawBitmap(right_angle[2], scanArea.left, scanArea.bottom - right_angle[1].getHeight(), paint);
        canvas.drawBitmap(right_angle[3], scanArea.right - right_angle[1].getWidth(), scanArea.bottom - right_angle[1].getHeight(), paint);
        // Requests the next frame at once; time is taken afterwards so the next step measures only
        // the gap between frames.
        invalidate();
        time = System.currentTimeMillis();
    }
}

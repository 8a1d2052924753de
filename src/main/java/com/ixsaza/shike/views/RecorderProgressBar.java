/*
 * Draws a segmented recording progress bar where the full width stands for maxTime. Each clip
 * closed by stop is stored as a duration and drawn as a segment with a thin divider, a live clip
 * grows after them while recording, a marker shows minTime, and a cursor after the end toggles
 * every maxBlinkTime ms. delete takes two calls: the first arms it and paints the last segment in
 * delColor, the second removes it. onDraw calls invalidate, so the bar redraws continuously.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixsaza.qingwanke.R;

import java.util.ArrayList;
import java.util.List;

public class RecorderProgressBar extends View {
    private int barColor = Color.WHITE;
    private int delColor = Color.RED;
    /**
     * minTime and maxTime are in ms; init reads them with styleable indexes 2 and 3, the colors
     * with 0 and 1, so the attribute order matters.
     */
    private int minTime;
    private int maxTime;

    private boolean recording = false;
    /**
     * Set by the first delete call; cleared by start or by the confirming delete.
     */
    private boolean deleteArmed = false;

    /**
     * Durations in ms of each finished clip, oldest first.
     */
    private List<Long> timeList = new ArrayList<>();
    private long startTime = 0;


    public RecorderProgressBar(Context context) {
        super(context);
        init(null, 0);
    }

    public RecorderProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RecorderProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.RecorderProgressBar, defStyle, 0);

        barColor = a.getColor(0, barColor);
        delColor = a.getColor(1, delColor);
        minTime = a.getInteger(2, minTime);
        maxTime = a.getInteger(3, maxTime);
        a.recycle();
        paint.setAntiAlias(true);
        blinkTime = System.currentTimeMillis();
    }

    Paint paint = new Paint();

    long time;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(barColor);
        // Marker width/150 wide, starting at the x that minTime maps to.
        canvas.drawRect(getTimeWidth(minTime), 0, getTimeWidth(minTime) + getWidth() / 150, getHeight(), paint);
        int left = 0;
        for (int i = 0; i < timeList.size(); i++) {
            if (deleteArmed && i == timeList.size() - 1)
                paint.setColor(delColor);
            else
                paint.setColor(barColor);
            // right is a width, not an x. A 600 px bar with maxTime 15000 and clips of 3000 and
            // 4500 ms draws 120 and 180 px segments ending at 300.
            int right = getTimeWidth(timeList.get(i));
            canvas.drawRect(left, 0, left + right, getHeight(), paint);
            left += right;
            paint.setColor(Color.BLACK);
            // Divider width/500 wide, drawn over the end of each segment.
            canvas.drawRect(left - getWidth() / 500, 0, left, getHeight(), paint);
        }

        time = System.currentTimeMillis();
        if (recording) {
            int right = getTimeWidth(time - startTime);
            paint.setColor(barColor);
            canvas.drawRect(left, 0, left + right, getHeight(), paint);
            left += right;
        }

        if (blink) {
            paint.setColor(0xBBFFFF00);
            canvas.drawRect(getWidth() / 500 + left, 0, getWidth() / 200 + left, getHeight(), paint);
        }
        // Toggling only after more than maxBlinkTime keeps the cursor on for about 500 ms, then
        // off for about 500 ms.
        if (time - blinkTime > maxBlinkTime) {
            blinkTime = System.currentTimeMillis();
            blink = !blink;
        }
        invalidate();
    }

    long blinkTime = 0;
    long maxBlinkTime = 500;
    boolean blink = true;


    public int getTimeWidth(long time) {
        // The product is a long before dividing, so small durations still map to pixels.
        return (int) (getWidth() * time / maxTime);
    }

    public void start() {
        if (!recording) {
            deleteArmed = false;
            recording = true;
            startTime = System.currentTimeMillis();
        }
    }

    public void stop() {
        if (recording) {
            recording = false;
            // Guarded by recording, so repeated stop calls add no extra segments.
            timeList.add(System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Ends the live clip without storing a segment.
     */
    public void cancel() {
        recording = false;
    }

    /**
     * Removes stored segments only; a live clip keeps recording.
     */
    public void clear() {
        timeList.clear();
    }

    /**
     * Does nothing while recording. The confirming call returns true even when there is no segment
     * to remove.
     */
    public boolean delete() {
        boolean confirmed = false;
        if (!recording) {
            if (deleteArmed) {
                if (!timeList.isEmpty())
                    timeList.remove(timeList.size() - 1);
                deleteArmed = false;
                confirmed = true;
            } else {
                deleteArmed = true;
            }
        }
        return confirmed;
    }

    /**
     * Sum in ms of the stored clips, excluding a live one.
     */
    public int getTotalTime() {
        int total = 0;
        for (int i = 0; i < timeList.size(); i++)
            total += timeList.get(i);
        return total;
    }

    /**
     * Measured from the latest start, and still counts after stop because startTime is kept.
     */
    public int getDuration() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public boolean isRecording() {
        return recording;
    }
}

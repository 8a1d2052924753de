// Stand-in for the WaveLoadingView library: a circle filled with a wave up to the progress value, with the centre title.
package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveLoadingView extends View {
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wave = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int progress;
    private String centerTitle;

    /**
     * The attrs only go to View; unlike the library, no XML attributes are read, so colours, shape
     * and text size stay fixed.
     */
    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * density);
        border.setColor(0xff3f9fe0);
        wave.setColor(0x993f9fe0);
        title.setColor(0xff333333);
        title.setTextAlign(Paint.Align.CENTER);
        title.setTextSize(16 * density);
    }

    public void setProgressValue(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setCenterTitle(String centerTitle) {
        this.centerTitle = centerTitle;
        invalidate();
    }

    /**
     * The wave is drawn still, at one phase; the library animates it sideways.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = Math.min(w, h) / 2 - border.getStrokeWidth();
        float cx = w / 2;
        float cy = h / 2;
        float level = cy + r - 2 * r * progress / 100f;
        float amp = progress == 0 || progress == 100 ? 0 : r / 12;
        path.reset();
        path.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        path.reset();
        path.moveTo(cx - r, cy + r);
        for (float x = cx - r; x <= cx + r; x += 2) {
            path.lineTo(x, level + amp * (float) Math.sin((x - cx + r) / r * 2 * Math.PI));
        }
        path.lineTo(cx + r, cy + r);
        path.close();
        canvas.drawPath(path, wave);
        canvas.restore();
        canvas.drawCircle(cx, cy, r, border);
        if (centerTitle != null) {
            canvas.drawText(centerTitle, cx, cy - (title.ascent() + title.descent()) / 2, title);
        }
    }
}

package com.ixsaza.shike.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.ixsaza.shike.audio.CheapSoundFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Waveform of a 16-bit WAV file (peak of each frame) with the played part drawn in colour.
 */
public class AudioGraphView extends View {
    private final Paint played = new Paint();
    private final Paint rest = new Paint();
    private float[] peaks = new float[0];
    private int duration;
    private long position;
    private long startTime;
    private boolean playing;

    public AudioGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        played.setColor(0xFF4EC19C);
        rest.setColor(0xFFB4B6B7);
    }

    /** The samples are the file's last bytes, as in the WAV files the app records and cuts. */
    public void loadFromFile(File file, CheapSoundFile.ProgressListener listener) throws IOException {
        CheapSoundFile sound = CheapSoundFile.create(file.getPath(), listener);
        if (sound == null) {
            throw new IOException("unsupported audio file " + file);
        }
        int[] lens = sound.getFrameLens();
        long total = 0;
        for (int len : lens) {
            total += len;
        }
        float[] result = new float[lens.length];
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(in.length() - total);
            for (int i = 0; i < lens.length; i++) {
                byte[] frame = new byte[lens[i]];
                in.readFully(frame);
                int peak = 0;
                for (int j = 0; j + 1 < frame.length; j += 2) {
                    peak = Math.max(peak, Math.abs((short) ((frame[j] & 0xff) | (frame[j + 1] << 8))));
                }
                result[i] = peak / 32768f;
            }
        } finally {
            in.close();
        }
        peaks = result;
        duration = (int) ((long) lens.length * sound.getSamplesPerFrame() * 1000 / Math.max(1, sound.getSampleRate()));
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getTimeMillis() {
        return playing ? Math.min(SystemClock.uptimeMillis() - startTime, duration) : position;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis() - position;
        playing = true;
        invalidate();
    }

    public void pause() {
        position = getTimeMillis();
        playing = false;
        invalidate();
    }

    public void stop() {
        playing = false;
        position = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int bars = Math.min(getWidth() / 3, peaks.length);
        if (bars == 0) {
            return;
        }
        float step = getWidth() / (float) bars;
        float middle = getHeight() / 2f;
        float playedX = duration > 0 ? getWidth() * getTimeMillis() / (float) duration : 0;
        for (int i = 0; i < bars; i++) {
            float half = Math.max(1, peaks[i * peaks.length / bars] * middle);
            float x = i * step;
            canvas.drawRect(x, middle - half, x + step * 2 / 3, middle + half, x < playedX ? played : rest);
        }
        if (playing) {
            postInvalidateDelayed(50);
        }
    }
}

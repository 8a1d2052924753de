/*
 * Records microphone audio to a file as AMR-NB and, while recording, polls the recorder's peak
 * amplitude every 100 ms on the main looper, turning it into a level for the listener. start
 * always ends any earlier recording first. stop removes the poll before releasing the recorder,
 * and the poll also returns early once the recorder is null, so it never reads a released
 * recorder.
 */
package com.ixsaza.util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/** Voice recording for chat: AMR-NB with MediaRecorder, reporting the level on the UI thread. */
public class RecordHelper {

    public interface OnAmplitudeUpdateListener {
        void onAmplitudeUpdate(double amp);
    }

    private static final int POLL_MS = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private OnAmplitudeUpdateListener listener;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) {
                return;
            }
            // A peak of 1000 gives 20*log10(1000) = 60 dB, so a level of 6; peaks of 31 or less
            // fall below 30 dB and clamp to 0.
            int max = recorder.getMaxAmplitude();
            // 20*log10 of the peak (0..90 dB) mapped to the 0..12 scale of the level icons
            double amp = max <= 0 ? 0 : Math.max(0, (20 * Math.log10(max) - 30) / 5);
            if (listener != null) {
                listener.onAmplitudeUpdate(amp);
            }
            handler.postDelayed(this, POLL_MS);
        }
    };

    public void setOnAmplitudeUpdateListener(OnAmplitudeUpdateListener listener) {
        this.listener = listener;
    }

    public boolean start(String path) {
        stop(null);
        try {
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then encoder and file,
            // then prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // On failure the half-built recorder is released and no poll is posted, so the caller
            // only sees false.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            return false;
        }
        handler.postDelayed(poll, POLL_MS);
        return true;
    }

    /** Stops recording; a non-null path names the file to throw away. */
    public void stop(String deletePath) {
        handler.removeCallbacks(poll);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                // stopped before any data was written
            }
            recorder.release();
            recorder = null;
        }
        if (deletePath != null) {
            new File(deletePath).delete();
        }
    }
}

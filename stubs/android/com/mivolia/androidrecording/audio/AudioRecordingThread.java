// Stand-in for the AndroidRecording library: records mono 16-bit 44.1 kHz PCM, appended to the raw file, and hands each block's FFT (re/im byte pairs per bin) to the handler.
package com.mivolia.androidrecording.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecordingThread extends Thread {
    private static final int RATE = 44100;

    private final String fileName;
    private final AudioRecordingHandler handler;
    private volatile boolean recording = true;

    public AudioRecordingThread(String fileName, AudioRecordingHandler handler) {
        this.fileName = fileName;
        this.handler = handler;
    }

    public void stopRecording() {
        recording = false;
    }

    @Override
    public void run() {
        int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096) * 2);
        } catch (RuntimeException e) {
            handler.onRecordingError();
            return;
        }
        if (size <= 0 || record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            handler.onRecordingError();
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName, true);
            byte[] buffer = new byte[4096];
            record.startRecording();
            while (recording) {
                int n = record.read(buffer, 0, buffer.length);
                if (n < 0) {
                    handler.onRecordingError();
                    return;
                }
                out.write(buffer, 0, n);
                handler.onFftDataCapture(fft(buffer, n / 2));
            }
            out.close();
            out = null;
            handler.onRecordSuccess();
        } catch (IOException e) {
            handler.onRecordSaveError();
        } finally {
            record.release();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static byte[] fft(byte[] pcm, int samples) {
        int n = Integer.highestOneBit(Math.max(samples, 2));
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n && i < samples; i++) {
            re[Integer.reverse(i) >>> (32 - Integer.numberOfTrailingZeros(n))] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int start = 0; start < n; start += len) {
                for (int k = 0; k < len / 2; k++) {
                    double c = Math.cos(angle * k);
                    double s = Math.sin(angle * k);
                    int a = start + k;
                    int b = a + len / 2;
                    double tr = re[b] * c - im[b] * s;
                    double ti = re[b] * s + im[b] * c;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        byte[] out = new byte[n];
        for (int k = 0; k < n / 2; k++) {
            out[2 * k] = clamp(re[k] / n / 8);
            out[2 * k + 1] = clamp(im[k] / n / 8);
        }
        return out;
    }

    private static byte clamp(double v) {
        return (byte) Math.max(-128, Math.min(127, Math.round(v)));
    }
}

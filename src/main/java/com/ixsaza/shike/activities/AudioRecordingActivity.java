/*
 * Records microphone audio as raw PCM, lets the user play it back and trim it, and returns the
 * resulting WAV path and length to the caller. Each recording thread writes to rawPath, and
 * convertFile turns that into a 44100 Hz mono 16-bit WAV at destPath. The convert flag guards that
 * conversion, and a successful recording or a cut resets it. cut writes the selected range to a
 * fresh timestamped WAV, and wav2raw rebuilds the raw file from it, so later recordings and
 * conversions start from the trimmed audio. The bar graph view holds the recorded duration and the
 * recording, edit and play state that every button checks before acting.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.audio.CheapSoundFile;
import com.ixsaza.shike.audio.CheapWAV;
import com.ixsaza.shike.audio.Util;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.RecorderProgressBar;
import com.mivolia.androidrecording.audio.AudioRecordingHandler;
import com.mivolia.androidrecording.audio.AudioRecordingThread;
import com.mivolia.androidrecording.utils.StorageUtils;
import com.mivolia.androidrecording.visualizer.BarGraphView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import simplesound.pcm.PcmAudioHelper;
import simplesound.pcm.WavAudioFormat;

public class AudioRecordingActivity extends BaseActivity {

    private RecorderProgressBar rpb;
    private ImageView btn_record;
    private ImageView playBtn;
    /**
     * Names files by timestamp to the second, so two paths made within the same second are
     * identical.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private BarGraphView bargraph;
    private View btn_cut;
    private View textCancel;
    private View textCut;

    /**
     * These fields are static, so every instance of this activity shares both paths. initPath sets
     * them, and cut moves destPath to each trimmed file and back again on failure.
     */
    private static String destPath;
    private static String rawPath;
    private int minDuration;
    private int maxDuration;

    // Press-and-hold recording: starts on touch down, stops on release or cancel
    private View.OnTouchListener mRecordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The permission is checked against this process's pid and uid on every press.
                    // A denied permission only shows a tip and starts nothing.
                    if (context.checkPermission("android.permission.RECORD_AUDIO", Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_DENIED) {
                        Tips.with(playBtn).text("录音权限已被禁止").show();
                        break;
                    }
                    // No new recording starts once the graph's accumulated time has reached the
                    // limit, because each recording adds to the same audio.
                    if (bargraph.getTimeMillis() >= maxDuration) {
                        Tips.with(bargraph).text("已达最大录制时长限制").show();
                        break;
                    }
                    recordStart();
                    rpb.start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    recordStop();
                    rpb.stop();
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so other handlers on the view still
            // receive it.
            return false;
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_audio_recording;
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void init() {
        setTitle(R.string.record_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extras are absent, the limits default to a 2000 ms minimum and a 30*60*1000 =
        // 1,800,000 ms maximum.
        minDuration = getIntent().getIntExtra("minDuration", 2000);
        maxDuration = getIntent().getIntExtra("maxDuration", 30 * 60 * 1000);
        playBtn = (ImageView) findViewById(R.id.playBtn);
        // Both files live in the external cache dir, so without external storage the activity
        // finishes before any path is made or any further listener is set.
        if (!StorageUtils.checkExternalStorageAvailable()) {
            Tips.with(playBtn).text("存储卡不可用").show();
            finish();
            return;
        }
        initPath();
        playBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                play();
            }
        });

        textCancel = findViewById(R.id.text_cancel);
        textCut = findViewById(R.id.text_cut);
        // The cancel and confirm texts show only while a cut is being edited, and btn_cut takes
        // their place otherwise.
        textCancel.setVisibility(View.INVISIBLE);
        textCut.setVisibility(View.INVISIBLE);
        textCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textCancel.setVisibility(View.INVISIBLE);
                textCut.setVisibility(View.INVISIBLE);
                btn_cut.setVisibility(View.VISIBLE);
                bargraph.setEditMode(false);
                stopPlay();
                // A previewed cut left destPath on its trimmed file, so the WAV is rebuilt from
                // the raw data before it is played or returned.
                convert = false;
                btn_record.setEnabled(true);
            }
        });
        textCut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopPlay();
                // The non-cancelable dialog stays up until the UI-thread runnable below dismisses
                // it, which blocks interaction while the cut runs in the background.
                showProgress(false);
                new Thread() {
                    public void run() {
                        // The order matters. cut() writes the trimmed WAV under a new destPath,
                        // and wav2raw() then rebuilds rawPath from it, so later raw-to-WAV
                        // conversions and recordings continue from the cut audio. A failed cut
                        // leaves the raw data as it is.
                        final boolean cutDone = cut();
                        if (cutDone) {
                            wav2raw();
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Tips.with(playBtn).text(cutDone ? "剪裁成功" : "剪裁失败").show();
                                textCancel.setVisibility(View.INVISIBLE);
                                textCut.setVisibility(View.INVISIBLE);
                                btn_cut.setVisibility(View.VISIBLE);
                                if (cutDone) {
                                    bargraph.onCut();
                                }
                                bargraph.setEditMode(false);
                                btn_record.setEnabled(true);
                                dismissProgress();
                            }
                        });
                    }
                }.start();

            }
        });

        bargraph = (BarGraphView) findViewById(R.id.bargraph);
        bargraph.setOnChangeListener(new BarGraphView.OnChangeListener() {
            @Override
            public void onChanged(boolean change) {
                // The confirm text is enabled only while the graph reports a changed selection.
                textCut.setEnabled(change);
            }
        });
        bargraph.setMaxDuration(maxDuration);
        rpb = (RecorderProgressBar) findViewById(R.id.rpb);
        btn_record = (ImageView) findViewById(R.id.btn_record);
        btn_cut = findViewById(R.id.btn_cut);

        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recordStart disables playBtn, so a disabled play button is read as a recording
                // in progress and the click stops it. Otherwise the click starts a recording after
                // the permission and length checks.
                if (bargraph.isRecording() || !playBtn.isEnabled()) {
                    recordStop();
                    rpb.stop();
                } else {
                    if (context.checkPermission("android.permission.RECORD_AUDIO", Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                        if (bargraph.getTimeMillis() >= maxDuration) {
                            Tips.with(bargraph).text("已达最大录制时长限制").show();
                            return;
                        }
                        recordStart();
                        rpb.start();
                        btn_record.setImageResource(R.drawable.audio_recording);
                    } else {
                        Tips.with(playBtn).text("录音权限已被禁止").show();
                    }
                }
            }
        });

        btn_cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlay();
                Log.v("view", "getTimeMillis  " + bargraph.getTimeMillis() + "  minDuration: " + minDuration);
                // Trimming is offered only after at least minDuration ms have been recorded. Edit
                // mode then disables recording until the cut is confirmed or cancelled.
                if (bargraph.getTimeMillis() < minDuration) {
                    Tips.with(playBtn).text("时间太短").show();
                } else {
                    textCancel.setVisibility(View.VISIBLE);
                    textCut.setVisibility(View.VISIBLE);
                    btn_cut.setVisibility(View.INVISIBLE);
                    bargraph.setEditMode(true);
                    btn_record.setEnabled(false);
                }
            }
        });

        setToolbarRightButton("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: an active recording, an open edit, then a length below
                // minDuration. Any of them only shows a tip.
                if (bargraph.isRecording()) {
                    Tips.with(playBtn).text("正在录音").show();
                } else if (bargraph.isEditMode()) {
                    Tips.with(playBtn).text("正在剪裁").show();
                } else if (bargraph.getTimeMillis() < minDuration) {
                    Tips.with(playBtn).text("时间 太短").show();
                } else {
                    // The waveform image is saved beside the WAV, named destPath plus ".jpg".
                    String img = destPath + ".jpg";
                    // convertFile must run first, because getTimeMillis measures the WAV at
                    // destPath. A failed image write is only logged, and the result is still
                    // returned.
                    convertFile();
                    Intent intent = new Intent();
                    intent.putExtra("AUDIO_PATH", destPath);
                    intent.putExtra("TIME_MILLIS", getTimeMillis());
                    Bitmap audioBitmap = bargraph.getAudioBitmap();
                    try {
                        FileOutputStream out = new FileOutputStream(img);
                        audioBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        bargraph.setTextView((TextView) findViewById(com.ixsaza.chat.R.id.time));
        checkAudioPermission();
    }

    @Override
    protected void setListeners() {

    }

    AudioRecordingThread art;

    /**
     * Sums the byte length of every frame in the WAV at destPath and divides by bytes per second
     * (sample rate × 2 bytes × channels). Integer division drops the fraction: 220500 bytes at
     * 44100 Hz mono give 220500 / 88200 = 2 s, returned as 2000. If reading the file fails, the
     * bar graph's own time is returned.
     */
    private int getTimeMillis() {
        try {
            int millis = 0;
            CheapSoundFile cs = CheapWAV.create(destPath, null);
            long filesize = 0;
            int[] frameLens = cs.getFrameLens();
            for (int i = 0; i < cs.getNumFrames(); i++) {
                filesize += frameLens[i];
            }
            int second = (int) (filesize / (cs.getSampleRate() * 2 * cs.getChannels()));
            millis = 1000 * second;
            Log.v("view", "mCursor:" + millis);
            return millis;
        } catch (Exception e) {
            return bargraph.getTimeMillis();
        }
    }

    /**
     * Deletes the old raw file and rewrites it from the WAV at destPath. An IOException is only
     * logged.
     */
    private void wav2raw() {
        // write raw
        try {
            File rawFile = new File(rawPath);
            if (rawFile.exists()) {
                rawFile.delete();
            }
            PcmAudioHelper.convertWavToRaw(new File(destPath), rawFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a timestamped WAV path in the external cache dir and the matching raw path by
     * replacing ".wav" with ".raw". Any existing file at either path is deleted, so no earlier
     * data is left there.
     */
    private void initPath() {
        destPath = context.getExternalCacheDir().getPath() + "/"
                + sdf.format(new Date()) + ".wav";
        rawPath = destPath.replace(".wav", ".raw");
        File f = new File(destPath);
        if (f.exists()) {
            f.delete();
        }
        f = new File(rawPath);
        if (f.exists()) {
            f.delete();
        }

    }

    /**
     * Starts a recording thread writing to test.raw that stops itself on its first FFT callback,
     * and its other callbacks do nothing. art is assigned before start(), so the callback can
     * reach it.
     */
    private void checkAudioPermission() {
        art = new AudioRecordingThread(context.getExternalCacheDir().getPath()
                + "/test.raw", new AudioRecordingHandler() {

            @Override
            public void onFftDataCapture(byte[] bytes) {
                art.stopRecording();
            }

            @Override
            public void onRecordSuccess() {

            }

            @Override
            public void onRecordingError() {

            }

            @Override
            public void onRecordSaveError() {

            }
        });
        art.start();
    }

    boolean convert = false;

    /**
     * The convert flag skips rebuilding the WAV until a new recording succeeds (onRecordSuccess),
     * cut() clears it or a previewed cut is cancelled. A failed conversion leaves the flag false,
     * so the next call tries again.
     */
    private void convertFile() {
        if (!convert) {
            try {
                File file = new File(destPath);
                if (file.exists()) {
                    file.delete();
                }
                PcmAudioHelper.convertRawToWav(
                        WavAudioFormat.mono16Bit(44100), new File(rawPath),
                        file);
                convert = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the WAV from raw first, then converts the selected begin and end times into frames.
     * The end is clamped to the file's frame count, and the kept range is written to a new
     * timestamped file that destPath then points at. A failure is logged, puts destPath back on
     * the full WAV and returns false.
     */
    private boolean cut() {
        String wavPath = destPath;
        try {
            convert = false;
            convertFile();
            CheapSoundFile cs = CheapSoundFile.create(destPath, null);
            int sampleRate = cs.getSampleRate();
            int samplesPerFrame = cs.getSamplesPerFrame();
            int startFrame = Util.millisToFrames(bargraph.getBeginTime(),
                    sampleRate, samplesPerFrame);
            int endFrame = Util.millisToFrames(bargraph.getEndTime(), sampleRate,
                    samplesPerFrame);
            destPath = context.getExternalCacheDir().getPath() + "/"
                    + sdf.format(new Date()) + ".wav";
            // The length written is min(endFrame, numFrames) − startFrame. For example, startFrame
            // 10 and endFrame 500 in a 400-frame file write frames 10 to 399, which is 390 frames.
            cs.WriteFile(new File(destPath), startFrame, Math.min(endFrame,
                    cs.getNumFrames())
                    - startFrame);
            bargraph.cutted();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            destPath = wavPath;
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops both an active recording and playback.
        recordStop();
        stopPlay();
    }

    /**
     * Play and cut are disabled while recording, and recordStop re-enables them.
     */
    private void recordStart() {
        startRecording();
        playBtn.setEnabled(false);
        btn_cut.setEnabled(false);
        bargraph.startRecord();
        btn_record.setImageResource(R.drawable.audio_recording);
    }

    /**
     * Can be called when nothing is recording, because stopRecording ignores a null thread.
     */
    private void recordStop() {
        stopRecording();
        playBtn.setEnabled(true);
        btn_cut.setEnabled(true);
        bargraph.stopRecord();
        btn_record.setImageResource(R.drawable.audio_record);
    }

    private AudioRecordingThread recordingThread;

    /**
     * Each start makes a new thread on rawPath. Its callbacks arrive off the UI thread, so view
     * work is posted with runOnUiThread.
     */
    private void startRecording() {
        bargraph.startRecord();
        recordingThread = new AudioRecordingThread(rawPath, new AudioRecordingHandler() {
            @Override
            public void onFftDataCapture(final byte[] bytes) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bargraph.updateVisualizerFFT(bytes);
                        // The limit is checked on every FFT update, so recording stops once the
                        // graph's time reaches maxDuration.
                        if (bargraph.getTimeMillis() >= maxDuration) {
                            Tips.with(bargraph).text("已达最大录制时长限制").show();
                            recordStop();
                        }
                    }
                });
            }

            @Override
            public void onRecordSuccess() {
                // A finished recording marks the WAV as stale, so the next convertFile rebuilds it
                // from the raw data.
                convert = false;
            }

            @Override
            public void onRecordingError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordStop();
                        Tips.with(playBtn).text("录音错误").show();
                    }
                });
            }

            @Override
            public void onRecordSaveError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordStop();
                        Tips.with(playBtn).text("录音错误").show();
                    }
                });
            }
        });
        recordingThread.start();
    }


    private void stopRecording() {
        if (recordingThread != null) {
            // Nulling the field makes repeated calls no-ops.
            recordingThread.stopRecording();
            recordingThread = null;
        }
    }

    private void playAudioFile(String filePath) {
        Log.v("view", "playAudioFile:" + filePath);
        // Each playback creates a new player, and stopPlay releases it and clears the field.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer.start();
                playBtn.setImageResource(R.drawable.audio_pause_n);
                // Recording stays disabled during playback, and stopPlay re-enables it outside
                // edit mode.
                btn_record.setEnabled(false);
                bargraph.setDuration(mMediaPlayer.getDuration());
                bargraph.setPlay(true);
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    // Restarting on completion loops playback until stopPlay is called.
                    mMediaPlayer.start();
                    bargraph.setPlay(true);
                } catch (Exception e) {
                    bargraph.setPlay(false);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Tips.with(playBtn).text("播放失败，播放器出错").show();
                mMediaPlayer = null;
                // Returning false makes MediaPlayer call the completion listener. Its start() then
                // hits the nulled field, the exception is caught, and the graph's play state is
                // turned off.
                return false;
            }
        });
        try {
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Tips.with(playBtn).text("播放失败，播放器出错").show();
        }
    }

    /**
     * Does nothing when no time has been recorded. If a player exists, stopPlay stops it and
     * returns true, so the button toggles playback. In edit mode with a changed selection, cut()
     * previews the selection by moving destPath to the trimmed file; otherwise the full recording
     * is converted and played.
     */
    private void play() {
        if (bargraph.getTimeMillis() != 0 && !stopPlay()) {
            if (bargraph.isEditMode() && bargraph.isChange()) {
                cut();
            } else {
                convertFile();
            }
            playAudioFile(destPath);
        }
    }

    MediaPlayer mMediaPlayer;

    /**
     * Returns true whenever a player existed, even if stopping or releasing it threw. The finally
     * block clears the field in every case.
     */
    private boolean stopPlay() {
        boolean isPlaying = false;
        if (mMediaPlayer != null) {
            isPlaying = true;
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                playBtn.setImageResource(R.drawable.audio_play);
                bargraph.setPlay(false);
                // Recording stays disabled while a cut is being edited.
                if (!bargraph.isEditMode()) {
                    btn_record.setEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mMediaPlayer = null;
            }
        }
        return isPlaying;
    }

}

/*
 * Plays audio from a URL inside a dialog while an AudioGraphView draws its waveform and tracks the
 * playback position. show(url) displays the dialog and downloads the file to a timestamped .wav
 * path in the app's external cache. It then loads the waveform on a background thread and, back on
 * the UI thread, creates a MediaPlayer for the file. Playback loops: each completion restarts the
 * player after 50 ms. The play button, onPause/onResume and onStop share mMediaPlayer, and each
 * resume seeks to the graph view's time, so the player follows the waveform position.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.utils.Tips;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioPlayDialog extends Dialog {

    AudioGraphView audioGraphView;
    MediaPlayer mMediaPlayer;
    String audioUrl;
    ImageView playBtn;
    /**
     * needResume records that onPause interrupted active playback. paused stops onPrepared from
     * starting playback while the host is paused.
     */
    boolean needResume = false;
    boolean paused = false;

    String path;

    public AudioPlayDialog(Context context) {
        super(context, R.style.mydialog);
        // Names the file by the second it was created, so two dialogs built in the same second
        // share one file path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        path = getContext().getExternalCacheDir().getPath() + File.separator + sdf.format(new Date()) + ".wav";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_audio_play);
        audioGraphView = (AudioGraphView) findViewById(R.id.audio_graph_view);
        playBtn = (ImageView) findViewById(R.id.playBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the player exists. Resuming seeks to the graph view's time
                // first, so playback continues from the waveform position.
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        audioGraphView.pause();
                        playBtn.setImageResource(R.drawable.audio_play);
                    } else {
                        mMediaPlayer.seekTo((int) audioGraphView.getTimeMillis());
                        mMediaPlayer.start();
                        audioGraphView.start();
                        playBtn.setImageResource(R.drawable.audio_pause_n);
                    }
                }
            }
        });
    }

    /**
     * Creates a new player on each call and prepares it asynchronously. The listeners below drive
     * the button icon and the graph view from the player's events.
     */
    private void playAudioFile(final String path) {
        Log.v("view", "playAudioFile:" + path);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    // The duration is passed to the graph view whether or not playback starts
                    // here.
                    if (!paused) {
                        mMediaPlayer.start();
                        playBtn.setImageResource(R.drawable.audio_pause_n);
                        audioGraphView.start();
                    }
                    audioGraphView.setDuration(mMediaPlayer.getDuration());
                } catch (Exception e) {
                    Tips.with(playBtn).text("加载语音出现异常:" + e.getMessage()).show();
                }
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mMediaPlayer == null) {
                    // onError cleared the field; the failed player is released here.
                    mp.release();
                }
                playBtn.setImageResource(R.drawable.audio_play);
                audioGraphView.stop();
                // Restarts after 50 ms, so playback loops. The runnable rechecks the field, so
                // nothing restarts after onStop or onError has cleared it.
                audioGraphView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.start();
                            audioGraphView.start();
                            playBtn.setImageResource(R.drawable.audio_pause_n);
                        }
                    }
                }, 50);
            }
        });

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Tips.with(playBtn).text("播放失败，播放器出错").show();
                // Returning false makes MediaPlayer call the completion listener next, which
                // releases this player because the field is now null.
                mMediaPlayer = null;
                return false;
            }
        });
        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Tips.with(playBtn).text("播放失败，播放器出错").show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            } catch (Exception e) {
                return;
            } finally {
                // The player is released and the field cleared even if stop() threw, because
                // finally runs after the return in catch.
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Shows the dialog at once, then downloads to path; on a download or waveform error a tip is
     * shown and the dialog is dismissed.
     */
    public AudioPlayDialog show(String audioUrl) {
        // Showing first runs onCreate, so playBtn and audioGraphView exist before the download
        // callback uses them.
        super.show();
        this.audioUrl = audioUrl;
        Ion.with(getContext()).load(audioUrl).write(new File(path)).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, final File result) {
                if (e != null) {
                    Tips.with(playBtn).text(e.getMessage()).show();
                    dismiss();
                } else {

                    // Waveform loading runs off the UI thread. Its result and its errors are
                    // posted back through audioGraphView so that views are touched and playback
                    // started on the UI thread.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                audioGraphView.loadFromFile(result, null);
                                audioGraphView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                                        playAudioFile(result.getPath());
                                        audioGraphView.invalidate();
                                    }
                                });
                            } catch (final Exception e) {
                                e.printStackTrace();
                                audioGraphView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Tips.with(playBtn).text("加载语音出现异常:" + e.getMessage()).show();
                                        dismiss();
                                    }
                                });
                            }
                        }
                    }.start();
                }
            }
        });
        return this;
    }

    /**
     * Called by the host, not by Dialog itself. It pauses only if playing, and only then asks
     * onResume to restart.
     */
    public void onPause() {
        paused = true;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            audioGraphView.pause();
            playBtn.setImageResource(R.drawable.audio_play);
            needResume = true;
        }
    }

    public void onResume() {
        paused = false;
        if (needResume && mMediaPlayer != null) {
            mMediaPlayer.seekTo((int) audioGraphView.getTimeMillis());
            mMediaPlayer.start();
            audioGraphView.start();
            playBtn.setImageResource(R.drawable.audio_pause_n);
        }
        // Cleared in every case, so one onPause leads to at most one restart.
        needResume = false;
    }
}

/*
 * Drives one end-to-end audio flow: a web page asks for a recording through its JavaScript bridge,
 * AudioRecordingActivity records from a simulated microphone, cuts the clip and returns a WAV
 * file. The page gets that file back through a javascript: callback, and the same file is then
 * played in AudioPlayDialog from the stub server. Robolectric shadows supply the microphone, media
 * player, toasts and dialogs, and waitUntil from AppTest blocks until background work such as
 * recording shows up in the views. Later steps reuse the picker intent, the kept length and the
 * saved file, so the order matters.
 */
package com.ixsaza.shike.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.ixsaza.AppTest;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JS;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.fragments.WebViewFragment;
import com.ixsaza.shike.views.AudioPlayDialog;
import com.mivolia.androidrecording.visualizer.BarGraphView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioRecordingTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A microphone that hears a 440 Hz tone in real time. */
    private static final ShadowAudioRecord.AudioRecordSource MIC = new ShadowAudioRecord.AudioRecordSource() {
        long t;

        @Override
        public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
            try {
                // Sleeps as long as the bytes would take to capture, for example 50 ms for 4410
                // bytes, so recorded time follows the wall clock; an interrupt ends the read with
                // no data.
                Thread.sleep(size * 1000L / 88200);
            } catch (InterruptedException e) {
                return 0;
            }
            // t counts samples across calls so the sine stays continuous; each sample is written
            // low byte first, at an amplitude of 8000.
            for (int i = 0; i + 1 < size; i += 2, t++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 44100));
                buf[off + i] = (byte) s;
                buf[off + i + 1] = (byte) (s >> 8);
            }
            return size;
        }
    };

    /**
     * Measures from the graph's current time so a second call adds another millis of audio instead
     * of stopping at once.
     */
    private void record(Activity rec, final BarGraphView graph, final int millis) {
        final int from = graph.getTimeMillis();
        rec.findViewById(R.id.btn_record).performClick();
        waitUntil(() -> graph.getTimeMillis() - from >= millis);
        rec.findViewById(R.id.btn_record).performClick();
    }

    private void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0));
    }

    /** Enters edit mode and drags the begin handle to the middle of the view. */
    private void select(Activity rec, BarGraphView graph) {
        rec.findViewById(R.id.btn_cut).performClick();
        assertTrue(graph.isEditMode());
        // The bars are centred at 40 dp per second, so this is their left edge: a 480 px width,
        // 3000 ms and 40 px per second give (480 - 120) / 2 = 180.
        float begin = (graph.getWidth() - graph.getTimeMillis() * graph.dp2px(40) / 1000f) / 2;
        // Presses on the begin handle, then moves and releases at the centre, cutting away roughly
        // the first half.
        touch(graph, MotionEvent.ACTION_DOWN, begin);
        touch(graph, MotionEvent.ACTION_MOVE, graph.getWidth() / 2f);
        touch(graph, MotionEvent.ACTION_UP, graph.getWidth() / 2f);
    }

    @Test
    public void recordingIsCutPlayedAndReturnedToThePage() throws Exception {
        login();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(MIC);
        // Every source reports a duration of 2000 ms to the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        WebViewActivity.open(app, JsonStr.on().add("url", Oola.with(app).genUrl("&c=Task&a=htPubFree")).add("title", "").str());
        ActivityController<WebViewActivity> host = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        WebViewActivity page = host.get();
        WebView web = (WebView) ((WebViewFragment) page.getSupportFragmentManager().findFragmentById(R.id.container)).getWebView().getView();
        JS js = (JS) shadowOf(web).getJavascriptInterface("JS");
        // Durations in the request are in seconds; the picker intent carries them in milliseconds,
        // so 1 becomes 1000.
        js.selectFile("{\"type\":1,\"callBack\":\"onFiles\",\"minDuration\":1,\"maxDuration\":60}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1000, pick.intent.getIntExtra("minDuration", 0));

        AudioRecordingActivity rec = start(AudioRecordingActivity.class, pick.intent);
        BarGraphView graph = (BarGraphView) rec.findViewById(R.id.bargraph);
        View done = rec.findViewById(com.ixsaza.chat.R.id.share);
        // Finishing before anything is recorded shows the too-short toast.
        done.performClick();
        assertEquals("时间 太短", ShadowToast.getTextOfLatestToast());
        // Two separate 1500 ms takes make about 3000 ms, which the half cut below brings down to
        // about 1500.
        record(rec, graph, 1500);
        record(rec, graph, 1500);
        assertFalse(graph.isRecording());
        View screen = rec.getWindow().getDecorView();
        // Draws the whole window once into an offscreen bitmap so the screen's draw code runs over
        // the recorded bars.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

        rec.findViewById(R.id.playBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(graph.isPlay());
        rec.findViewById(R.id.playBtn).performClick();
        assertFalse(graph.isPlay());

        select(rec, graph);
        long kept = graph.getEndTime() - graph.getBeginTime();
        // About half of the 3000 ms take, allowing 300 ms either way for timing.
        assertTrue(kept < 1800 && kept > 1200);
        rec.findViewById(R.id.text_cut).performClick();
        waitUntil(() -> !graph.isEditMode());
        assertEquals("剪裁成功", ShadowToast.getTextOfLatestToast());
        // A selection only previewed and then cancelled leaves the recording as it was.
        select(rec, graph);
        rec.findViewById(R.id.playBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(graph.isPlay());
        rec.findViewById(R.id.text_cancel).performClick();
        assertFalse(graph.isEditMode());

        done.performClick();
        assertTrue(rec.isFinishing());
        Intent result = shadowOf(rec).getResultIntent();
        File wav = new File(result.getStringExtra("AUDIO_PATH"));
        // The length is a 44-byte header plus 88200 bytes per kept second, within 0.2 s of audio;
        // keeping 1500 ms gives 44 + 132300 = 132344 bytes.
        assertEquals(44 + 44100 * 2 * (kept / 1000.0), wav.length(), 44100 * 2 * 0.2);
        assertEquals(1000, result.getIntExtra("TIME_MILLIS", 0));
        // A non-empty .jpg is saved next to the WAV file.
        assertTrue(new File(wav.getPath() + ".jpg").length() > 0);

        // Hands the picker result back to the page, which answers by loading
        // javascript:onFiles('...'); the regex strips that wrapper and leaves the JSON.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, result);
        String back = shadowOf(web).getLastLoadedUrl().replaceAll("^javascript:onFiles\\('|'\\);$", "");
        JsonObject file = JsonStr.from(back).getAsJsonArray("file").get(0).getAsJsonObject();
        assertEquals(wav.getPath(), file.get("fileName").getAsString());
        assertEquals(1000, file.get("time_millis").getAsInt());

        // Uploads the recorded bytes to the stub server so playback fetches them through its URL.
        String url = servers.api.fileUrl(servers.state.saveFile(Files.readAllBytes(wav.toPath()), "wav"));
        js.startPlay(JsonStr.on().add("type", "audio").add("playurl", url).str());
        // The dialog is ready once its progress view is hidden; it is then playing and shows the
        // pause icon.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.progress).getVisibility() == View.INVISIBLE);
        Dialog player = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.audio_pause_n, shadowOf(((android.widget.ImageView) player.findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId());
        player.findViewById(R.id.playBtn).performClick();
        assertEquals(R.drawable.audio_play, shadowOf(((android.widget.ImageView) player.findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId());
        player.findViewById(R.id.playBtn).performClick();
        // Pausing and resuming the host activity keeps the player in the state it was in, playing
        // here and paused below.
        host.pause().resume();
        assertEquals(R.drawable.audio_pause_n, shadowOf(((android.widget.ImageView) player.findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId());
        player.findViewById(R.id.playBtn).performClick();
        host.pause().resume();
        assertEquals(R.drawable.audio_play, shadowOf(((android.widget.ImageView) player.findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId());
        // The player field is private, so it is read by reflection to check that dismissing the
        // dialog ends it.
        Field field = AudioPlayDialog.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        MediaPlayer mp = (MediaPlayer) field.get(player);
        player.dismiss();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());

        // Bytes without a WAV header make loading fail; the new dialog closes itself and the toast
        // carries the parser's message.
        String noise = servers.api.fileUrl(servers.state.saveFile("not a recording".getBytes(), "wav"));
        js.startPlay(JsonStr.on().add("type", "audio").add("playurl", noise).str());
        waitUntil(() -> ShadowDialog.getLatestDialog() != player);
        Dialog broken = ShadowDialog.getLatestDialog();
        waitUntil(() -> !broken.isShowing());
        assertEquals("加载语音出现异常:not a WAV file", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric tests of the tone generator screen in `MainActivity`. Setup holds the engine's
 * worker, so the start's preview render finishes only after the screen is up, then waits for the
 * preview file. Tests click buttons, drive `GeneratorControlView` and menu items, and then wait on
 * `engine.isRunning` or on the playing scene's label. Output is checked by measuring the wave
 * file's frequency from sign changes, and some tests hold the worker to control when renders
 * finish.
 */
package com.zenvira.whitenoise.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.utils.ColorUtils;
import com.zenvira.whitenoise.TestSupport;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.audio.view.AudioView;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import generation.GeneratorRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GeneratorScreenTest {
    private MainActivity activity;
    private GeneratorEngine engine;
    private WhiteNoiseEngine sound;
    /**
     * The preview file lives in the app's files directory under a fixed hidden name.
     */
    private File preview;

    @Before
    public void setUp() throws Exception {
        // The start's preview is done after the screen is up, as it happens when rendering is slow
        engine = GeneratorEngine.getInstance(RuntimeEnvironment.getApplication());
        // Queued on `engine.worker` before the activity submits its preview job, and released once
        // setup has finished.
        CountDownLatch hold = holdWorker();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        hold.countDown();
        sound = WhiteNoiseEngine.sharedInstance(activity);
        preview = new File(activity.getFilesDir(), ".generator_preview.wnd");
        // Both conditions are required, since the engine can go idle before the file exists or the
        // reverse.
        TestSupport.await(() -> !engine.isRunning() && preview.exists());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** The frequency of a one-second file, from its sign changes. */
    private int hz(File file) throws Exception {
        // Wave data is read as little-endian 16-bit samples; one second at 44100 samples per
        // second gives 44100 values.
        ShortBuffer s = ByteBuffer.wrap(WhiteNoiseEngine.readWave(file.getPath()).data)
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        assertEquals(44100, s.limit());
        int changes = 0;
        for (int i = 1; i < s.limit(); i++) {
            changes += (s.get(i - 1) < 0) != (s.get(i) < 0) ? 1 : 0;
        }
        // A sine crosses zero twice per cycle, so 880 sign changes give 440 Hz, and 2232 give
        // 1116.
        return Math.round(changes / 2f);
    }

    /** Keeps the generator's thread busy until the latch is counted down. */
    private CountDownLatch holdWorker() {
        CountDownLatch hold = new CountDownLatch(1);
        // The task blocks until the latch is counted down; an interrupt just ends it.
        engine.worker.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        return hold;
    }

    private boolean playing(String label) {
        SoundScene scene = sound.getPlayingScene();
        // Guards against no scene playing, since `getPlayingScene` may return null.
        return scene != null && scene.label.equals(label);
    }

    @Test
    public void startGeneratesPreviewAndShowsTip() throws Exception {
        assertEquals(440, hz(preview));
        AudioView audioView = activity.findViewById(R.id.audioView);
        List<Integer> columns = new ArrayList<>();
        // A `Canvas` that records only the paint color of each `drawRect`. The test expects one
        // rectangle per pixel column, all in the tone tint `ColorUtils.LIGHT_BLUE`.
        audioView.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                columns.add(paint.getColor());
            }
        });
        assertEquals(audioView.getWidth(), columns.size());
        assertEquals(Collections.nCopies(columns.size(), ColorUtils.LIGHT_BLUE), columns);
        TextView tip = activity.findViewById(R.id.tipLabel);
        assertEquals(activity.getString(R.string.generator_tone_tip), tip.getText().toString());
    }

    @Test
    public void playButtonTogglesPreviewAndRegeneratesMissingFile() throws Exception {
        ImageButton play = activity.findViewById(R.id.playButton);
        // The first click plays the preview file as the scene's first sound and switches to the
        // pause icon; the second click stops playback.
        play.performClick();
        assertEquals(preview.getPath(), sound.getPlayingScene().sounds.get(0).file);
        assertEquals(R.drawable.media_stat_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertFalse(sound.isPlaying());

        assertTrue(preview.delete());
        // With the file deleted, play regenerates it and then plays the scene labelled `Tone 440
        // Hz`.
        play.performClick();
        TestSupport.await(() -> playing("Tone 440 Hz"));
        assertEquals(440, hz(preview));
    }

    @Test
    public void frequencyChangesRegenerateThePreview() throws Exception {
        GeneratorControlView control = activity.findViewById(R.id.frequencyControl);
        SeekBar seekBar = control.findViewById(R.id.seekBar);

        // A typed value while stopped regenerates the preview without playing it
        control.findViewById(R.id.valueLabel).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("1000");
        // Confirming the typed 1000 while stopped renders a 1000 Hz preview but doesn't start
        // playback.
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> !engine.isRunning());
        assertEquals(1000, hz(preview));
        assertFalse(sound.isPlaying());

        // A drag stops the playing preview, which plays again at the new frequency
        activity.findViewById(R.id.playButton).performClick();
        // Starting a drag stops the playing preview once the looper runs.
        control.onStartTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper();
        assertFalse(sound.isPlaying());
        // The test expects this progress value to end as a 1116 Hz preview that plays again when
        // the drag ends.
        control.onProgressChanged(seekBar, 11015, true);
        control.onStopTrackingTouch(seekBar);
        TestSupport.await(() -> playing("Tone 1116 Hz"));
        assertEquals(1116, hz(preview));

        // The plus button adds 1 Hz here, so 1116 becomes 1117 and plays again.
        control.findViewById(R.id.plusButton).performClick();
        TestSupport.await(() -> playing("Tone 1117 Hz"));
    }

    @Test
    public void resetStopsPreviewCentresBalanceAndRegeneratesPreview() throws Exception {
        activity.findViewById(R.id.playButton).performClick();
        sound.setBalance(100);
        // The preview is overwritten with one byte, so only a new render can pass the 440 Hz check
        // after reset.
        Files.write(preview.toPath(), new byte[1]);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.Menu_Reset));
        assertFalse(sound.isPlaying());
        // Reset stops playback and returns the balance from 100 to the centre value 50.
        assertEquals(50, sound.getBalance());
        TestSupport.await(() -> !engine.isRunning());
        assertEquals(440, hz(preview));
    }

    @Test
    public void saveShowsProgressThenInstallsTheFullTone() throws Exception {
        CountDownLatch hold = holdWorker();
        activity.findViewById(R.id.saveButton).performClick();
        ShadowLooper.idleMainLooper();
        // The progress dialog appears only after a delay, so the worker is still held when the
        // check runs.
        Thread.sleep(700);
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(activity.getString(R.string.android_generator_progress_tone), shadowOf(progress).getTitle());

        hold.countDown();
        // After release, the full tone plays as `Tone 440 Hz` and the progress dialog closes.
        TestSupport.await(() -> playing("Tone 440 Hz") && !progress.isShowing());
        SoundScene scene = sound.getPlayingScene();
        // One second is 44100 samples of 2 bytes, or 88200 bytes, so the saved tone is ten seconds
        // long.
        assertEquals(10 * 88200, WhiteNoiseEngine.readWave(scene.sounds.get(0).file).data.length);
        // Exactly one database row holds the saved scene's uid.
        assertEquals(1, WhiteNoiseDB.sharedInstance().getScenes("uid = '" + scene.uid + "'").size());
    }

    @Test
    public void saveDoneBeforeProgressTimerPostsShowsNoDialog() throws Exception {
        CountDownLatch hold = holdWorker();
        activity.findViewById(R.id.saveButton).performClick();
        ShadowLooper.idleMainLooper();
        hold.countDown();
        // `get` on an empty task returns once the worker has reached it, so the save is done
        // before the delayed progress timer fires.
        engine.worker.submit(() -> { }).get();
        Thread.sleep(700);
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress == null || !progress.isShowing());
    }

    @Test
    public void unrenderableRequestShowsErrorAlert() throws Exception {
        // A beat request with only its type set; the test expects it to end with the
        // failed-generator alert.
        engine.generate(new GeneratorRequest(GeneratorRequest.TYPE_BEAT));
        TestSupport.await(() -> !engine.isRunning());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_generator_failed), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void playDuringGenerationStopsItQuietlyAndTheNextPlayRuns() throws Exception {
        ImageButton play = activity.findViewById(R.id.playButton);
        assertTrue(preview.delete());
        CountDownLatch hold = holdWorker();
        // The first click starts regenerating the missing preview, and the second click, while
        // that job waits, stops it.
        play.performClick();
        play.performClick();
        hold.countDown();
        TestSupport.await(() -> !engine.isRunning());
        // The stopped render leaves no file, no playback and no error alert.
        assertFalse(sound.isPlaying() || preview.exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        play.performClick();
        // A later click renders and plays normally.
        TestSupport.await(() -> playing("Tone 440 Hz"));
    }
}

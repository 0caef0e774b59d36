/*
 * Drives the shared WhiteNoiseEngine the ways the app does. One test sends commands through
 * WhiteNoiseService's media session, with and without MainActivity on screen. The other installs a
 * scene asynchronously, then sends a refresh message to the open screen. Engine, database and
 * screen state are shared singletons, so tearDown's reset keeps one test's playing scene or stored
 * rows from reaching the next.
 */
package com.zenvira.whitenoise.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.TestSupport;
import com.zenvira.whitenoise.generator.GeneratorEngine;
import com.zenvira.whitenoise.generator.MainActivity;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WhiteNoiseEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A scene of one silent mono 8 kHz .wnd file. */
    public static SoundScene scene(Context context, String name, int samples) throws Exception {
        // A 44-byte header plus two bytes per 16-bit sample, little-endian as WAV requires: 800
        // samples give 1600 data bytes, a 1644-byte file and a tenth of a second at 8 kHz. The
        // zeroed buffer is the silence.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // PCM WAV fields in order: RIFF size (file length minus 8), fmt size 16, format 1, one
        // channel, 8000 Hz, byte rate 16000 (rate times 2 bytes per frame), block align 2, 16
        // bits, data size. A new rate or channel count needs a matching byte rate and block align.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        File file = new File(context.getFilesDir(), name + ".wnd");
        Files.write(file.toPath(), b.array());
        SoundScene scene = new SoundScene();
        scene.uid = name;
        scene.sounds.add(new SoundInfo());
        scene.sounds.get(0).file = file.getPath();
        return scene;
    }

    @Test
    public void sessionCommandsReachScreenInterceptorOrEngine() throws Exception {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        SoundScene scene = scene(app, "session", 800);
        // Playing then stopping leaves this as the engine's last scene, which the session's play
        // command below resumes.
        engine.playScene(scene);
        engine.stop();
        // The system's side of the service's session.
        WhiteNoiseService service = Robolectric.buildService(WhiteNoiseService.class).create().get();
        // Reflection takes the service's private session field and then its mCbStub binder stub,
        // so commands arrive as they would from the system; both field names must match.
        ISessionCallback session = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "session"), "mCbStub");
        Intent playPause = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        session.onPlay("test", 0, 0);
        // Idling the main looper lets the command's posted work run before the check.
        idleMainLooper();
        assertEquals(scene, engine.getPlayingScene());
        session.onStop("test", 0, 0);
        idleMainLooper();
        assertFalse(engine.isPlaying());
        session.onMediaButtonFromController("test", 0, 0, playPause);
        idleMainLooper();
        assertEquals(scene, engine.getPlayingScene());
        engine.stop();

        // The screen's interceptor plays its preview and leaves other scenes playing.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        String preview = Utils.getDataDirWithFile(app, ".generator_preview.wnd");
        TestSupport.await(() -> Utils.fileExists(preview) && !GeneratorEngine.getInstance(app).isRunning());
        session.onPlay("test", 0, 0);
        // A playing scene other than the test's shows the screen turned play into its generator
        // preview.
        TestSupport.await(() -> engine.isPlaying() && engine.getPlayingScene() != scene);
        engine.playScene(scene);
        // With the screen open, stop leaves the scene started from outside it playing.
        session.onStop("test", 0, 0);
        idleMainLooper();
        assertEquals(scene, engine.getPlayingScene());
        session.onMediaButtonFromController("test", 0, 0, playPause);
        TestSupport.await(() -> engine.isPlaying() && engine.getPlayingScene() != scene);

        // Once the screen is gone, the engine takes them again.
        screen.pause().stop().destroy();
        engine.playScene(scene);
        session.onStop("test", 0, 0);
        idleMainLooper();
        assertFalse(engine.isPlaying());
    }

    /**
     * Installing with true stores the scene and plays it; the one-element array lets the anonymous
     * callback set a flag that await polls.
     */
    @Test
    public void installSceneStoresAndPlaysItAndNotifyRefreshes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        SoundScene scene = scene(app, "installed", 800);
        boolean[] done = new boolean[1];
        engine.installSceneAsync(scene, true, new BackgroundTask.Callback() {
            @Override
            public void onCompleted() {
                done[0] = true;
            }
        });
        TestSupport.await(() -> done[0]);
        assertEquals(scene, engine.getPlayingScene());
        assertEquals(1, WhiteNoiseDB.sharedInstance().getCount("scenes", "uid = 'installed'"));
        engine.setVolume(0.2f);
        engine.notifyApp("REFRESH_VIEWS", null);
        idleMainLooper();
        // Volume 0.2 must read back as progress 20 after the refresh, that is 100 steps per unit
        // of volume.
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.volumeControl)).getProgress());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }
}

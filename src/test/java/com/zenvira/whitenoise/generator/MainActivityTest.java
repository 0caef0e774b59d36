/*
 * Robolectric test of the app's first screen. It builds `MainActivity`, waits for the start's
 * preview file and for the generator engine to go idle, then checks the shown fragment, the
 * visible controls, the shared sound engine's initial state and the app log. `tearDown` clears
 * static state so other test classes start fresh.
 */
package com.zenvira.whitenoise.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zenvira.whitenoise.TestSupport;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void startShowsGeneratorScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File preview = new File(activity.getFilesDir(), ".generator_preview.wnd");
        // Waiting here keeps the background preview render from running into the checks or into
        // the next test.
        TestSupport.await(() -> preview.exists() && !GeneratorEngine.getInstance(activity).isRunning());

        // The generator fragment is found by its tag and must be the tone fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("GeneratorCoreFragment") instanceof GeneratorToneFragment);
        for (int id : new int[] {R.id.frequencyControl, R.id.audioView, R.id.tipLabel, R.id.mediaBar, R.id.playButton,
                R.id.volumeControl, R.id.balanceControl, R.id.adContainerBottom}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
        assertTrue(engine.isInitialized());
        // Volume and balance both start at 50, the midpoint.
        assertEquals(50, engine.getVolume());
        assertEquals(50, engine.getBalance());
        // The app writes `app.log` to its files directory, and startup adds the `Container
        // opened.` line.
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "app.log").toPath()));
        assertTrue(log.contains("WhiteNoiseApp: Container opened."));
    }
}

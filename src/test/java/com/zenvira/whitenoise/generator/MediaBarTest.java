/*
 * Robolectric tests of the media bar and its controls in `MainActivity`. Setup plays a scene so
 * the engine holds a live audio track. The volume and balance tests read that track's gains by
 * reflection and the stored preference, then restart the app through `checkAndRestart` to see the
 * value restored. Other tests drive the collapsible bar by clicks and synthetic flings, and
 * exercise a standalone `GeneratorControlView`.
 */
package com.zenvira.whitenoise.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.whitenoise.TestSupport;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseEngineTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaBarTest {
    private MainActivity activity;
    private WhiteNoiseEngine engine;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = WhiteNoiseEngine.sharedInstance(activity);
        engine.playScene(WhiteNoiseEngineTest.scene(activity, "bar", 1000));
        // Idling lets the posted playback work run, so the `track` field exists.
        idleMainLooper();
    }

    /** Checks the AudioTrack's gains and the stored value; returns the next start's engine. */
    private WhiteNoiseEngine checkAndRestart(float left, float right, String key, float stored) throws Exception {
        // Reads the engine's private `track` and its private gain fields, comparing within 1e-4.
        Object track = ReflectionHelpers.getField(engine, "track");
        assertEquals(left, ReflectionHelpers.getField(track, "mLeftVolume"), 1e-4f);
        assertEquals(right, ReflectionHelpers.getField(track, "mRightVolume"), 1e-4f);
        // The default -9 is outside any valid value, so a missing key fails the check.
        assertEquals(stored, PreferenceStore.defaultStore(activity).getFloat(key, -9), 1e-6f);
        // Clears static state and reruns the application's `onCreate`, so the returned engine is
        // built from stored preferences alone.
        TestSupport.reset();
        RuntimeEnvironment.getApplication().onCreate();
        return WhiteNoiseEngine.sharedInstance(activity);
    }

    @Test
    public void volumeSliderSetsTrackAndIsRestored() throws Exception {
        ((SeekBar) activity.findViewById(R.id.volumeControl)).setProgress(30);
        // Slider 30 gives gain 0.3 on both sides, stored 0.3, and is restored as 30.
        assertEquals(30, checkAndRestart(0.3f, 0.3f, "engine_volume", 0.3f).getVolume());
    }

    @Test
    public void balanceControlSetsLabelTrackAndIsRestored() throws Exception {
        GeneratorControlView balance = activity.findViewById(R.id.balanceControl);
        // Each value pairs with the label at the same index, for example 30 with `Center left` and
        // 80 with `Right`.
        String[] labels = { "Left", "Center left", "Center", "Center right", "Right" };
        int[] values = { 20, 30, 50, 70, 80 };
        for (int i = 0; i < values.length; i++) {
            balance.setCurrentValue(values[i]);
            idleMainLooper();
            assertEquals(labels[i], ((TextView) balance.findViewById(R.id.valueLabel)).getText().toString());
        }
        // With the default volume 50 giving gain 0.5, the expected numbers match stored = (80 −
        // 50) / 50 = 0.6, left = 0.5 × (1 − 0.6) = 0.2, and right unchanged at 0.5.
        assertEquals(80, checkAndRestart(0.2f, 0.5f, "engine_balance", 0.6f).getBalance());
    }

    private void idle() {
        idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A vertical fling on the screen at 20 times dy pixels per second. */
    private void fling(int dy) {
        // Three events at 0, 25 and 50 ms move y from 500 to 500 + dy. With dy = −100 that is 100
        // px in 50 ms, or −2000 px/s.
        for (int t = 0; t <= 50; t += 25) {
            int action = t == 0 ? MotionEvent.ACTION_DOWN : t == 25 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            activity.onTouchEvent(MotionEvent.obtain(0, t, action, 100, 500 + dy * t / 50, 0));
        }
        idle();
    }

    @Test
    public void mediaBarExpandsCollapsesLocksAndDisablesBalance() {
        View group = activity.findViewById(R.id.mediaCollapsable);
        View handle = activity.findViewById(R.id.gestureCatcher);
        int[] heights = { 60, 0, 60, 0 };
        for (int i = 0; i < 4; i++) {
            // Two clicks expand and collapse, then an upward fling expands and a downward fling
            // collapses, giving heights 60, 0, 60, 0.
            if (i < 2) handle.performClick(); else fling(i == 2 ? -100 : 100);
            idle();
            assertEquals(heights[i], group.getLayoutParams().height);
        }
        // After the lock, the test expects the bar closed and `ticTac` gone, despite a click and
        // an upward fling.
        handle.performClick();
        activity.setMediaBarLocked(true);
        idle();
        handle.performClick();
        fling(-100);
        assertEquals(0, group.getLayoutParams().height);
        assertEquals(View.GONE, activity.findViewById(R.id.ticTac).getVisibility());

        engine.setBalance(90);
        // Disabling hides the balance control, and the engine's native balance reads 0 even though
        // its balance was set to 90.
        activity.setBalanceEnabled(false);
        assertEquals(View.GONE, activity.findViewById(R.id.balanceControl).getVisibility());
        assertEquals(0f, engine.getNativeBalance(), 0);
    }

    @Test
    public void controlStepsMapsTakesTypedValuesAndReports() throws Exception {
        // Built directly with null attributes, outside any layout.
        GeneratorControlView control = new GeneratorControlView(activity, null);
        int[] calls = new int[2];
        control.setOnValueChangeListener(new GeneratorControlView.ValueChangeListener() {
            public void onValueChanged(GeneratorControlView c, int value, boolean modified) { }
            public void onValueChangeStarted(GeneratorControlView c) { calls[0]++; }
            public void onValueChangeFinished(GeneratorControlView c) { calls[1]++; }
        });
        // The scale range drives the slider mapping, while the value range bounds results to
        // 20–20000 in steps of 10.
        control.setScaleRange(20, 22050);
        control.setValueRange(20, 20000);
        control.setStepInterval(10);
        View minus = control.findViewById(R.id.minusButton);
        control.setCurrentValue(30);
        minus.performClick();
        // The finished callback arrives asynchronously, so the test waits for it. Then 30 minus 10
        // reaches the minimum 20, and the minus button dims to alpha 0.5.
        TestSupport.await(() -> calls[1] == 1);
        assertEquals(20, control.getCurrentValue());
        assertEquals(0.5f, minus.getAlpha(), 0);

        // The slider's middle: about 1116 (see toExponentialValue), floored to the step.
        control.setUseExponentialScale(true);
        // Measuring and laying out at 1000 px gives the seek bar a width, so a touch at its middle
        // maps to a value.
        control.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        control.layout(0, 0, 1000, control.getMeasuredHeight());
        SeekBar seek = control.findViewById(R.id.seekBar);
        seek.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, 5, 0));
        seek.onTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, seek.getWidth() / 2f, 5, 0));
        assertEquals(1110, control.getCurrentValue());

        control.setAcceptsKeyboardInput(true);
        String[] typed = { "123456", "5", "", "x" };
        // `123456` yields its first five digits, 12345. `5` is below the minimum and ends as 20,
        // and empty or non-numeric input leaves 20.
        int[] values = { 12345, 20, 20, 20 };
        for (int i = 0; i < typed.length; i++) {
            control.findViewById(R.id.valueLabel).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((EditText) shadowOf(dialog).getView()).setText(typed[i]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleMainLooper();
            assertEquals(values[i], control.getCurrentValue());
        }
        // The minus click, the seek touch and four typed entries each start and finish one change:
        // 1 + 1 + 4 = 6.
        assertEquals(6, calls[0]);
        assertEquals(6, calls[1]);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }
}

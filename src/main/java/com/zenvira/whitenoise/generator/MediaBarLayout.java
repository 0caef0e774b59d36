/*
 * Bottom media bar bound to the shared WhiteNoiseEngine: a volume seek bar and a balance control
 * feed the engine and persist their values in the default PreferenceStore under "engine_volume"
 * and "engine_balance", the keys WhiteNoiseApp reads at startup. The balance control sits in a
 * collapsible group whose height animates between 0 and 60 dp when the gesture catcher is tapped.
 * refresh pulls state back from the engine, and locking collapses the bar and blocks later expand
 * or collapse calls until it is unlocked.
 */
package com.zenvira.whitenoise.generator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.CommonUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class MediaBarLayout extends RelativeLayout {
    /**
     * While true, collapse and expand return at once.
     */
    private boolean mediaBarLocked = false;
    /**
     * Set at the start of collapse or expand, not when the animation ends, so a quick second tap
     * reverses direction.
     */
    private boolean expanded = false;

    public MediaBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    private void initLayout(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.mediabar, this);

        View gestureCatcher = findViewById(R.id.gestureCatcher);
        gestureCatcher.setOnClickListener(this::onGestureCatcherClick);

        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

        SeekBar seekBar = findViewById(R.id.volumeControl);
        seekBar.setMax(100);
        seekBar.setProgress(engine.getVolume());
        CommonUtils.setSeekBarTintColor(seekBar, Color.WHITE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..100 becomes 0.0..1.0, e.g. 35 gives 0.35. fromUser is not checked,
                // so the setProgress in refresh also sets the engine and writes the store.
                float vol = progress / 100.0f;
                engine.setVolume(vol);

                // Store
                PreferenceStore store = PreferenceStore.defaultStore(getContext());
                store.putFloat("engine_volume", vol);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        GeneratorControlView balanceControl = findViewById(R.id.balanceControl);
        balanceControl.setBackgroundColor(Color.TRANSPARENT);
        balanceControl.setSeekBarColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        balanceControl.setLabelText(context.getString(R.string.balance));
        // Value and scale ranges are both 0..100, so the control works on the engine's integer
        // balance directly.
        balanceControl.setValueRange(0, 100);
        balanceControl.setScaleRange(0, 100);
        balanceControl.setCurrentValue(engine.getBalance());
        balanceControl.setShowIncrementButtons(false);
        balanceControl.setOnValueChangeListener(new GeneratorControlView.ValueChangeListener() {
            @Override
            public void onValueChanged(GeneratorControlView control, int value, boolean modified) {
                // Also runs for setCurrentValue, since the control posts every change, so refresh
                // re-applies the balance and rewrites the stored value.
                engine.setBalance(value);
                // Stores and displays the native float returned by appAudioValueToNative, not the
                // 0..100 control value.
                float val = WhiteNoiseEngine.appAudioValueToNative(value);
                control.setValueText(formatBalance(val));

                // Store converted value
                PreferenceStore store = PreferenceStore.defaultStore(getContext());
                store.putFloat("engine_balance", val);
            }

            @Override
            public void onValueChangeStarted(GeneratorControlView control) {
                // Nothing to do
            }

            @Override
            public void onValueChangeFinished(GeneratorControlView control) {
                // Nothing to do
            }
        });
        // Sets the initial text before emptying the format; once the format is empty refreshViews
        // shows this text instead of a number.
        balanceControl.setValueText(formatBalance(engine.getNativeBalance()));
        balanceControl.setValueTextFormat("");

        // Starts collapsed without animation: height 0 and balance control fully transparent.
        collapse(false);
    }

    /**
     * Each animation frame writes the new height into the layout params and requests a layout so
     * the group resizes.
     */
    private static void updateGroupHeightForCollapse(ViewGroup view, ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        view.getLayoutParams().height = value;
        view.requestLayout();
    }

    private static void updateGroupHeightForExpand(ViewGroup view, ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        view.getLayoutParams().height = value;
        view.requestLayout();
    }

    private void onGestureCatcherClick(View view) {
        toggleExpanded(true);
    }

    private String formatBalance(float value) {
        String displayVal = "";
        Context ctx = getContext();
        // Buckets the native balance: 0.3 gives center-right, 0.7 right, -0.5 center-left, -0.6
        // left, and anything from -0.1 to 0.1, inclusive, center.
        if (value > 0.1 && value <= 0.5) {
            displayVal = ctx.getString(R.string.center_right);
        } else if (value > 0.5) {
            displayVal = ctx.getString(R.string.right);
        } else if (value < -0.1 && value >= -0.5) {
            displayVal = ctx.getString(R.string.center_left);
        } else if (value < -0.5) {
            displayVal = ctx.getString(R.string.left);
        } else {
            displayVal = ctx.getString(R.string.center);
        }
        return displayVal;
    }

    public void collapse(boolean animated) {
        if (mediaBarLocked) return;
        ViewGroup group = findViewById(R.id.mediaCollapsable);
        GeneratorControlView balanceControl = group.findViewById(R.id.balanceControl);

        if (animated) {
            // Animates from the current height, so a collapse started mid-expand continues from
            // where the expand stopped.
            ValueAnimator anim = ValueAnimator.ofInt(group.getHeight(), 0);
            anim.addUpdateListener(animation -> updateGroupHeightForCollapse(group, animation));
            anim.setDuration(300);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();

            balanceControl.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).alpha(0).start();
        } else {
            group.getLayoutParams().height = 0;
            group.setTranslationY(0.0f);
            balanceControl.setAlpha(0);
        }

        expanded = false;
    }

    public void expand(boolean animated) {
        if (mediaBarLocked) return;
        ViewGroup group = findViewById(R.id.mediaCollapsable);
        GeneratorControlView balanceControl = group.findViewById(R.id.balanceControl);

        // Expanded height is 60 dp converted to pixels for this screen.
        int finalHeight = Math.round(Utils.getPixelsForDensity(getContext(), 60.0f));
        if (animated) {
            ValueAnimator anim = ValueAnimator.ofInt(group.getHeight(), finalHeight);
            anim.addUpdateListener(animation -> updateGroupHeightForExpand(group, animation));

            anim.setDuration(300);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();

            balanceControl.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).alpha(1).start();
        } else {
            group.getLayoutParams().height = finalHeight;
            balanceControl.setAlpha(1);
        }

        expanded = true;
    }

    /**
     * Syncs the play icon, volume and balance from the engine; each setter here can feed back into
     * the engine through the listeners above.
     */
    public void refresh() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
        boolean playing = engine.isPlaying();
        int vol = engine.getVolume();
        int bal = engine.getBalance();

        ImageButton btn = findViewById(R.id.playButton);
        if (btn != null) {
            btn.setImageResource(playing ? R.drawable.media_stat_pause : R.drawable.media_stat_play);
        }

        SeekBar seekBar = findViewById(R.id.volumeControl);
        if (seekBar != null) {
            seekBar.setProgress(vol);
        }

        GeneratorControlView balanceControl = findViewById(R.id.balanceControl);
        if (balanceControl != null) {
            balanceControl.setCurrentValue(bal);
        }
    }

    public void toggleExpanded(boolean animated) {
        if (expanded) {
            collapse(animated);
        } else {
            expand(animated);
        }
    }

    public void setBalanceEnabled(boolean enabled) {
        GeneratorControlView balanceControl = findViewById(R.id.balanceControl);
        if (balanceControl != null) {
            balanceControl.setEnabled(enabled);
            balanceControl.setVisibility(enabled ? VISIBLE : GONE);
        }

        // Disabling also resets the engine balance to 0.0; the stored preference is left
        // unchanged.
        if (!enabled) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
            engine.setBalance(0.0f);
        }
    }

    public void setMediaBarLocked(boolean locked) {
        // Collapse must run before the flag is set, because collapse returns early once the bar is
        // locked; unlocking does not expand it again.
        if (locked) {
            collapse(true);
        }
        View ticTac = findViewById(R.id.ticTac);
        ticTac.setVisibility(locked ? GONE : VISIBLE);
        mediaBarLocked = locked;
    }
}

/*
 * Shows one integer setting as a seek bar with plus/minus buttons, a title and a value label, and
 * reports edits to a single ValueChangeListener. Every edit path (dragging, button taps, typed
 * input, setCurrentValue) ends in setValue, which clamps to both the scale range and the value
 * range, posts the change, and redraws through refreshViews. In exponential mode currentValue
 * holds the curved value while the seek bar holds the linear position, converted by
 * toExponentialValue and toLinearPosition. Start, change and finish callbacks all go through one
 * Handler, so the listener sees them in the order they were posted.
 */
package com.zenvira.whitenoise.generator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.InputDialog;
import com.zenvira.whitenoise.library.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GeneratorControlView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Each callback runs later from the handler, not inside the call that caused it; modified
     * carries the fromUser flag, so it is false for setCurrentValue and for the value sent when a
     * listener is attached.
     */
    public interface ValueChangeListener {
        void onValueChanged(GeneratorControlView control, int value, boolean modified);
        void onValueChangeStarted(GeneratorControlView control);
        void onValueChangeFinished(GeneratorControlView control);
    }

    private ValueChangeListener valueChangeListener;
    private SeekBar seekBar;
    private ImageButton plusButton;
    private ImageButton minusButton;
    private ViewGroup colorLabelGroup;
    private TextView valueLabel;
    private TextView labelView;
    private int scaleMin = 20;
    private int scaleMax = 22050;
    private int minValue = 0;
    private int maxValue = 100;
    /**
     * The real value, already curved in exponential mode, not the seek bar position.
     */
    private int currentValue = 100;
    private int stepInterval = 1;
    private String labelText = "Label";
    private String valueText = "";
    private String valueTextFormat = "%d Hz";
    private Handler handler;
    private boolean useExponentialScale = false;
    private float exponentialCurve = 5.9f;
    private Timer timer;
    /**
     * True from the first plus/minus tap of a burst until its finish is sent; it decides whether a
     * tap must send start first.
     */
    private boolean changePending;
    private boolean controlEnabled = true;
    private ColorFilter seekBarColorFilter = null;
    private boolean showIncrementButtons = true;
    private boolean showColorLabels = false;
    private Drawable thumbDrawable;
    private Drawable progressDrawable;

    /**
     * Non-null only while the keyboard dialog is open, so a second tap on the label cannot open
     * another.
     */
    private Dialog inputDialog = null;

    public GeneratorControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Maps a linear position in [scaleMin, scaleMax] onto the curve (e^(p*t) - 1) / (e^p - 1),
     * where t runs from 0 to 1; both ends map to themselves. With defaults 20..22050 and p 5.9,
     * the midpoint 11035 gives t 0.5, curve about 0.0497 and a result of about 1116.
     */
    private int toExponentialValue(float linearValue) {
        double p = exponentialCurve;
        double powerSlice = (linearValue - (float)scaleMin) / ((float)scaleMax - scaleMin);
        //Apply power curve
        powerSlice = (Math.exp(powerSlice * p) - 1) / (Math.exp(p) - 1);
        return (int) Math.round(powerSlice * (scaleMax - scaleMin) + scaleMin);
    }

    /**
     * Inverse of toExponentialValue, t' = ln(1 + t*(e^p - 1)) / p, so a value of about 1116
     * returns to a position near 11035.
     */
    private int toLinearPosition(float expValue) {
        double p = exponentialCurve;
        //Apply power curve
        double powerSlice = (expValue - (float)scaleMin) / ((float)scaleMax - scaleMin);
        powerSlice = Math.log(1 + powerSlice * (Math.exp(p) - 1)) / p;
        return (int) Math.round(powerSlice * (scaleMax - scaleMin) + scaleMin);
    }

    private void refreshViews() {
        int value = getCurrentValue();

        if (seekBar != null)
        {
            // One seek bar step per stepInterval across the scale, so the defaults give 22030
            // steps.
            seekBar.setMax((scaleMax - scaleMin) / stepInterval);

            int seekValue = currentValue;

            if (useExponentialScale) {
                seekValue = toLinearPosition(currentValue);
            }

            // Seek bar progress counts steps from scaleMin; it must use the same formula that
            // onProgressChanged inverts.
            int currentSeekValue = (seekValue - scaleMin) / stepInterval;

            // Skips redundant updates; a programmatic setProgress reaches onProgressChanged with
            // fromUser false, which is ignored there, so this cannot loop.
            if (currentSeekValue != seekBar.getProgress()) {
                seekBar.setProgress(currentSeekValue);
            }

            applySeekBarTint(seekBar, seekBarColorFilter);

            seekBar.setEnabled(controlEnabled);
        }

        if (valueLabel != null)
        {
            // A non-empty printf format wins and is fed currentValue (e.g. 440 gives "440 Hz"); an
            // empty or null format shows valueText instead.
            if (valueTextFormat != null && valueTextFormat.length() > 0) {
                String outText = String.format(Locale.US, valueTextFormat, value);
                valueLabel.setText(outText);
            } else {
                valueLabel.setText(valueText);
            }
        }

        if (labelView != null) {
            labelView.setText(labelText);
        }

        if (colorLabelGroup != null) {
            colorLabelGroup.setVisibility(showColorLabels ? View.VISIBLE : View.GONE);
        }

        // Each button is enabled only while a step in its direction stays inside both the scale
        // range and the value range, and the control is enabled.
        setButtonEnabled(plusButton, controlEnabled && (currentValue < scaleMax) && (currentValue < maxValue));
        setButtonEnabled(minusButton, controlEnabled && (currentValue > scaleMin) && (currentValue > minValue));
    }

    /**
     * The value range is applied last, so it wins over the scale range: with scale 0..100 and
     * value range 10..50, an input of 70 becomes 50 and 120 also becomes 50.
     */
    private int clampValue(int value) {
        if (value > scaleMax) {
            value = scaleMax;
        }

        if (value < scaleMin) {
            value = scaleMin;
        }

        if (value > maxValue) value = maxValue;
        if (value < minValue) value = minValue;
        return value;
    }

    private void initView(Context context) {
        // The no-argument Handler uses the looper of the thread building the view; every listener
        // callback and the timer's finish are posted here.
        handler = new Handler();

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.generator_control_view, this, true);

        seekBar = findViewById(R.id.seekBar);
        if (seekBar != null) {
            seekBar.setMax((scaleMax - scaleMin) / stepInterval);
            seekBar.setOnSeekBarChangeListener(this);
        }

        plusButton = findViewById(R.id.plusButton);
        if (plusButton != null) {
            plusButton.setOnClickListener(this);
        }

        minusButton = findViewById(R.id.minusButton);
        if (minusButton != null) {
            minusButton.setOnClickListener(this);
        }

        valueLabel = findViewById(R.id.valueLabel);
        labelView = findViewById(R.id.label);
        colorLabelGroup = findViewById(R.id.colorLabelGroup);
        refreshViews();
    }

    private void notifyValueChanged(boolean fromUser) {
        if (valueChangeListener != null) {
            valueChangeListener.onValueChanged(this, currentValue, fromUser);
        }
    }

    /**
     * Brackets the typed value with start and finish even when parsing fails, so a non-numeric
     * entry yields start then finish with no change; numbers outside the ranges are clamped by
     * setValue.
     */
    private void applyTypedValue(String softValue) {
        notifyChangeStarted();
        try {
            int intVal = Integer.parseInt(softValue);
            setValue(intVal, true);
        } catch (Exception e) {
            //Ignore
        }
        notifyChangeFinished();
    }

    private void onInputDismissed(DialogInterface dialog) {
        inputDialog = null;
    }

    private void showInputDialog(View v) {
        if (inputDialog != null) {
            return;
        }

        Context ctx = getContext();
        // The dialog message is built from the scale range, not the narrower value range.
        String message = String.format(ctx.getString(R.string.set_frequency_desc), scaleMin, scaleMax);

        inputDialog = new InputDialog.Builder(ctx)
                .setTitle(R.string.set_frequency)
                .setMessage(message)
                .setOkButton(R.string.set)
                .setNumeric(true)
                .setMaxLength(5)
                .setDefaultText(String.valueOf(getCurrentValue()))
                .setInputCallback(this::applyTypedValue)
                .setDismissCallback(this::onInputDismissed)
                .create();

        inputDialog.show();
    }

    private void notifyChangeStarted() {
        // Posted rather than called directly so it queues ahead of the value change that setValue
        // posts next, keeping start, change, finish in order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (valueChangeListener != null) {
                    valueChangeListener.onValueChangeStarted(GeneratorControlView.this);
                }
            }
        });
    }

    private void notifyChangeFinished() {
        // Drops any pending button-burst finish so it does not fire after this one, and ends the
        // burst so the next click sends start again.
        cancelScheduledFinish();
        changePending = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (valueChangeListener != null) {
                    valueChangeListener.onValueChangeFinished(GeneratorControlView.this);
                }
            }
        });
    }

    private void postValueChanged(boolean fromUser) {
        handler.post(() -> notifyValueChanged(fromUser));
    }

    private void setButtonEnabled(ImageButton button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1 : 0.5f);
        }
    }

    /**
     * Clamping comes before the post, so the listener only ever receives an in-range value.
     */
    private void setValue(int value, boolean fromUser) {
        currentValue = clampValue(value);
        postValueChanged(fromUser);
        refreshViews();
    }

    private void applySeekBarTint(SeekBar sBar, ColorFilter tint) {
        if (sBar == null) {
            return;
        }

        if (tint != null) {
            // The bar's drawables are copied and installed once; later tint changes reuse those
            // copies. A null filter leaves the drawables as they are.
            if (thumbDrawable == null || progressDrawable == null) {
                Drawable thumb = sBar.getThumb();
                Drawable pBar = sBar.getProgressDrawable();

                if (thumb != null && pBar != null) {
                    thumbDrawable = Utils.mutableCopy(thumb);
                    progressDrawable = Utils.mutableCopy(pBar);
                    sBar.setThumb(thumbDrawable);
                    sBar.setProgressDrawable(progressDrawable);
                }
            }

            if (thumbDrawable != null && progressDrawable != null) {
                thumbDrawable.setColorFilter(tint);
                progressDrawable.setColorFilter(tint);
            }
        }
    }

    // Public API

    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * In exponential mode this returns the seek bar position rather than the value, e.g. about
     * 11035 for a value of about 1116.
     */
    public int getNormalizedValue() {
        return useExponentialScale ? toLinearPosition(currentValue) : currentValue;
    }

    @Override
    public void onClick(View v) {
        // Taps within 300 ms of each other form one burst: only the first sends start, and each
        // tap pushes back the single finish.
        if (!changePending) {
            notifyChangeStarted();
            changePending = true;
        }
        int id = v.getId();
        if (id == R.id.plusButton) {
            setValue(Math.min(currentValue + stepInterval, scaleMax), true);
        } else if (id == R.id.minusButton) {
            setValue(Math.max(currentValue - stepInterval, scaleMin), true);
        }
        scheduleChangeFinish();

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        // Converts steps back to the scale, e.g. progress 100 with scaleMin 20 and step 10 gives
        // 1020 before the curve is applied.
        int linearValue = scaleMin + progress * stepInterval;
        int exponentialValue = useExponentialScale ? toExponentialValue(linearValue) : linearValue;
        // Integer division snaps down to a multiple of stepInterval: 1234 with step 10 becomes
        // 1230.
        int roundedValue = Math.round(exponentialValue / stepInterval * stepInterval);
        setValue(roundedValue, true);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        notifyChangeStarted();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        notifyChangeFinished();
    }

    // Setters

    public void setAcceptsKeyboardInput(boolean accept) {
        // Relies on the layout having supplied valueLabel.
        if (accept) {
            valueLabel.setTextColor(ColorUtils.LIGHT_BLUE);
            valueLabel.setOnClickListener(v -> showInputDialog(v));
        } else {
            valueLabel.setTextColor(Color.WHITE);
            valueLabel.setOnClickListener(null);
        }
    }

    public void setCurrentValue(int value) {
        setValue(value, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        controlEnabled = enabled;
        refreshViews();
    }

    public void setExponentialCurve(float curve) {
        exponentialCurve = curve;
        refreshViews();
    }

    public void setLabelText(String label) {
        this.labelText = label;
        refreshViews();
    }

    public void setOnValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
        // Sends the current value once to the new listener, marked as not modified.
        postValueChanged(false);
    }

    public void setSeekBarColorFilter(ColorFilter seekBarColorFilter) {
        this.seekBarColorFilter = seekBarColorFilter;
        refreshViews();
    }

    public void setShowColorLabels(boolean showColorLabels) {
        this.showColorLabels = showColorLabels;
        refreshViews();
    }

    public void setShowIncrementButtons(boolean showIncrementButtons) {
        this.showIncrementButtons = showIncrementButtons;

        if (plusButton != null && minusButton != null) {
            // INVISIBLE keeps the buttons' space in the layout, so the seek bar keeps its width.
            int visibility = showIncrementButtons ? VISIBLE : INVISIBLE;
            plusButton.setVisibility(visibility);
            minusButton.setVisibility(visibility);
        }
    }

    public void setStepInterval(int stepInterval) {
        this.stepInterval = stepInterval;
        refreshViews();
    }

    public void setUseExponentialScale(boolean useExponentialScale) {
        this.useExponentialScale = useExponentialScale;
        refreshViews();
    }

    public void setValueText(String text) {
        this.valueText = text;
        refreshViews();
    }

    public void setValueTextFormat(String printfFormat) {
        this.valueTextFormat = printfFormat;
        refreshViews();
    }

    public void setValueRange(int minValue, int maxValue) {
        // Equal bounds are allowed and pin the value; currentValue is not re-clamped here, only on
        // the next setValue.
        if (minValue > maxValue) {
            throw new IllegalArgumentException(String.format(Locale.US, "Min value of %d must not be greater than max value of %d", minValue, maxValue));
        }

        this.minValue = minValue;
        this.maxValue = maxValue;
        refreshViews();
    }

    public void setScaleRange(int scaleMin, int scaleMax) {
        // Changes the seek bar step count on the following refresh; currentValue is only brought
        // into the new range on the next setValue.
        if (scaleMin > scaleMax) {
            throw new IllegalArgumentException(String.format(Locale.US, "Min value of %d must not be greater than max value of %d", scaleMin, scaleMax));
        }

        this.scaleMin = scaleMin;
        this.scaleMax = scaleMax;
        refreshViews();
    }

    private void scheduleChangeFinish() {
        cancelScheduledFinish();
        // Runs a fresh one-shot timer 300 ms after the latest tap; the cancel above keeps only one
        // pending.
        timer = new Timer();
        // TimerTask runs on a timer thread; it posts the finish to the handler, so the flag and
        // timer are only touched on the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    if (changePending) {
                        notifyChangeFinished();
                    }
                });
            }
        }, 300);
    }

    private void cancelScheduledFinish() {
        // Cancelling drops any task not yet run; clearing the field lets the next schedule create
        // a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

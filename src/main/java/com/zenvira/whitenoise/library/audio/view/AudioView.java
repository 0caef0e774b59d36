/*
 * Custom view that loads a .wnd file through WhiteNoiseEngine.readWave into 16-bit samples. For
 * each pixel column it draws a bar mirrored around the vertical centre, whose half-height is that
 * column's peak amplitude.
 */
package com.zenvira.whitenoise.library.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Draws a sound file's waveform: each column shows the peak of its share of the samples.
 */
public class AudioView extends View {
    private final Paint paint = new Paint();
    private short[] samples;

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setTintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setAudioFilePath(String path) {
        // Cleared first so a failed read draws an empty view; channels stay interleaved, so a
        // column's peak covers both.
        samples = null;
        try {
            byte[] data = WhiteNoiseEngine.readWave(path).data;
            samples = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        } catch (IOException e) {
            Log.e("AudioView", "Cannot read " + path, e);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (samples == null) {
            return;
        }
        int width = getWidth();
        float mid = getHeight() / 2f;
        for (int x = 0; x < width; x++) {
            // The long cast keeps x*length from overflowing; e.g. 44100 samples over 100 columns
            // gives column 0 samples 0..440 and column 1 samples 441..881.
            int end = (int) ((long) (x + 1) * samples.length / width);
            int peak = 0;
            for (int i = (int) ((long) x * samples.length / width); i < end; i++) {
                peak = Math.max(peak, Math.abs(samples[i]));
            }
            // A peak of 32768 (from -32768) fills the full half-height.
            float h = peak * mid / 32768f;
            canvas.drawRect(x, mid - h, x + 1, mid + h, paint);
        }
    }
}

package com.zenvira.library.utils;

import android.graphics.PorterDuff;
import android.widget.SeekBar;

public class CommonUtils {
    /**
     * Tints the track and thumb of a SeekBar. SRC_IN keeps each drawable's shape and replaces its
     * colors with the given one.
     */
    public static void setSeekBarTintColor(SeekBar seekBar, int color) {
        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}

/*
 * Holds a color constant and turns hex strings such as "#RRGGBB" into color ints.
 */
package com.zenvira.library.utils;

import android.graphics.Color;

public class ColorUtils {
    public static final int LIGHT_BLUE = 0xFF4FC3F7;

    public static int hexToColor(String hex) {
        return Color.parseColor(hex);
    }
}

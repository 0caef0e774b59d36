/*
 * Fits the text during each measure pass by building trial layouts, lowering the size one pixel at
 * a time from the size set at construction. It then applies the chosen size before the normal
 * TextView measure runs.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text shrinks from its set size until it fits its width in at most its
 * maximum lines (one when unset), but not below the minimum text size.
 */
public class AutoResizeTextView extends TextView {
    private final float maxTextSize;
    private float minTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured once, so the smaller sizes that onMeasure sets never become the starting point.
        maxTextSize = getTextSize();
    }

    public void setMinTextSize(float px) {
        minTextSize = px;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified width there is no limit to fit, so the size stays as it is.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int maxLines = getMaxLines() == Integer.MAX_VALUE ? 1 : getMaxLines();
            TextPaint paint = new TextPaint(getPaint());
            float size = maxTextSize;
            while (true) {
                paint.setTextSize(size);
                // The width is clamped to 0, since the padding can exceed the measured size.
                StaticLayout layout = new StaticLayout(getText(), paint, Math.max(width, 0),
                        Layout.Alignment.ALIGN_NORMAL, 1, 0, getIncludeFontPadding());
                if (size <= minTextSize || layout.getLineCount() <= maxLines) {
                    break;
                }
                // For example, from 40 px with a minimum of 12 the trials run 40, 39, 38 and so
                // on, stopping at the first size that fits or at 12.
                size = Math.max(size - 1, minTextSize);
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

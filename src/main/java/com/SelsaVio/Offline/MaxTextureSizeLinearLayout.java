/*
 * Captures the device's maximum hardware bitmap size during this layout's first draw and stores it
 * in the static TextureLimits fields. After that draw it turns its own drawing back off.
 */
package com.SelsaVio.Offline;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so drawing is enabled here so that the first
        // onDraw runs.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas limits are read only on API 14 and later, and only from a hardware-accelerated
        // canvas; otherwise TextureLimits is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Drawing is turned off after the first pass, so the limits are read once rather than on
        // every frame.
        setWillNotDraw(true);
    }
}

/*
 * Probes the device's maximum hardware bitmap size on its first draw, writing it to the static
 * TextureLimits fields, and then removes itself from its parent so it occupies no space
 * afterwards.
 */
package com.SelsaVio.Offline;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MaxTextureSizeView extends View {

    public MaxTextureSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drawing is enabled explicitly so that the first onDraw is sure to run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Only an accelerated canvas on API 14 or later is read; a software canvas leaves
            // TextureLimits as it was.
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        ((ViewGroup) this.getParent()).removeView(this);
        // The view casts its parent to ViewGroup and detaches itself in the same draw pass, so it
        // must be placed directly inside a ViewGroup.
        setWillNotDraw(true);
    }
}

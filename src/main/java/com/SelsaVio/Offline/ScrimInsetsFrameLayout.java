/*
 * A FrameLayout that paints a drawable, read from the insetForeground attribute, into the strips
 * along its edges covered by system window insets. fitSystemWindows stores the insets and turns
 * drawing on when a drawable exists, and draw then paints the four strips above the children. The
 * drawable's callback is attached while the view is in a window, so changes to the drawable can
 * invalidate this view.
 */
package com.SelsaVio.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;

    /**
     * Null until fitSystemWindows runs; draw paints nothing while it is null.
     */
    private Rect insets;
    /**
     * Reused for each of the four strips so drawing allocates no Rect.
     */
    private Rect scrimBounds = new Rect();

    /**
     * Stored by setOnInsetsCallback.
     */
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        // Drawing stays off until insets arrive.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            // Drawing is disabled only when the styled attributes were obtained.
            setWillNotDraw(true);
        }
    }

    /**
     * The strips are painted after super.draw, so they sit on top of the children.
     */
    @Override public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            final int restoreCount = canvas.save();
            // Translating by the scroll offset cancels the scrolled canvas, so the strips stay at
            // the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // Top and bottom strips span the full width, and the left and right strips run only
            // between them, so corners are painted once. Example: 1080x1920 with insets top 72 and
            // bottom 126 gives a top strip 0..72, a bottom strip 1794..1920 and side strips from
            // 72 to 1794.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Restoring the saved count undoes the translation before anything else draws.
            canvas.restoreToCount(restoreCount);
        }
    }

    @Override protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, so later changes by the caller do not affect the stored values.
        this.insets = new Rect(insets);
        // Drawing is turned on only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Because super is not called, the insets are not applied as padding, and returning true
        // marks them consumed.
        return true;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable's callback is set only while attached and cleared on detach, so it
            // holds no reference to a view outside a window.
            scrimDrawable.setCallback(this);
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }
}

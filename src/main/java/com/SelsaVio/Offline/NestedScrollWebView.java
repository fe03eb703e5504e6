/*
 * A WebView that takes part in nested scrolling as a child, so an enclosing scrolling parent can
 * consume part of each vertical drag before and after the page scrolls itself. Its
 * nested-scrolling methods forward to a NestedScrollingChildHelper created in every constructor,
 * and the calls that take a scroll type pass 0, the touch type. onTouchEvent turns each move into
 * a pre-scroll offer to the parent, the page's own scroll and an offer of the leftover distance.
 * Throughout, it tracks how far the parent has shifted the view on screen so later touch
 * coordinates stay consistent.
 */
package com.SelsaVio.Offline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {


    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Reused on every move so dispatching nested scrolls allocates nothing; index 1 holds the
     * vertical value.
     */
    private final int[] offsetInWindow = new int[2];
    private final int[] consumedBuffer = new int[2];

    /**
     * Raw Y of the previous touch, corrected for any shift of the view in the window.
     */
    private int lastTouchY;
    /**
     * Total vertical shift of this view caused by the parent during the current gesture, reset on
     * ACTION_DOWN.
     */
    private int nestedOffsetY;
    private android.support.v4.view.NestedScrollingChildHelper childHelper;


    public NestedScrollWebView(Context context) {
        super(context);
        initNestedScroll();
    }


    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initNestedScroll();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScroll();
    }

    /**
     * The helper must exist before setNestedScrollingEnabled, which forwards to it.
     */
    private void initNestedScroll() {
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                                  int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        // Y is read before the event is offset, so deltas use raw coordinates, while the WebView
        // receives positions shifted by nestedOffsetY.
        int eventY = (int) ev.getY();
        ev.offsetLocation(0, nestedOffsetY);
        // Moves deliver this copy to the WebView; other actions deliver the original event. The
        // copy is recycled after every action.
        MotionEvent activeEvent = MotionEvent.obtain(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive deltaY means the finger moved up and the page should scroll down. The
                // parent's pre-scroll consumption is removed from it first.
                int deltaY = lastTouchY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, consumedBuffer, offsetInWindow)) {
                    deltaY -= consumedBuffer[1];
                    activeEvent.offsetLocation(0, offsetInWindow[1]);
                    nestedOffsetY += offsetInWindow[1];
                }
                int oldY = getScrollY();
                lastTouchY = eventY - offsetInWindow[1];
                // The page's own scroll is clamped at the top only. Example: scrollY 10 and deltaY
                // -30 give newScrollY 0, dyConsumed -10 and dyUnconsumed -20, which is offered to
                // the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // If the parent moved this view while taking the leftover, the last Y and the
                // event are shifted by the same amount so the next delta is not inflated.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow)) {
                    lastTouchY -= offsetInWindow[1];
                    activeEvent.offsetLocation(0, offsetInWindow[1]);
                    nestedOffsetY += offsetInWindow[1];
                }
                result = super.onTouchEvent(activeEvent);
                break;
            case MotionEvent.ACTION_UP:
            // Lifting, cancelling or a second finger ends the nested scroll with the parent.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;
        }
        activeEvent.recycle();
        return result;
    }

    @Override public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, 0);
    }

    @Override public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
    }
}

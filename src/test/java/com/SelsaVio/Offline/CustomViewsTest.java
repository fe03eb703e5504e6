/*
 * Builds an Html70104 screen for each test and reaches the layout's views by walking up from the
 * WebView: the NestedScrollWebView sits in a MaxTextureSizeLinearLayout inside a
 * ScrimInsetsFrameLayout. RecordingCanvas reports fixed bitmap limits and logs the rectangles
 * drawn on it. ScrollParent acts as a nested-scrolling parent that logs every offer it gets. Tests
 * that place the WebView under ScrollParent detach it from the column first, because a view can
 * have only one parent.
 */
package com.SelsaVio.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The views of webview_main, run in a screen, and Glide's setting.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /** A hardware canvas that reports its largest bitmap and records the rectangles drawn on it. */
    private static final class RecordingCanvas extends Canvas {
        /**
         * Sets what isHardwareAccelerated answers, which decides whether the layout records
         * limits.
         */
        final boolean accelerated;
        final List<Rect> rects = new ArrayList<>();

        RecordingCanvas(boolean accelerated) {
            this.accelerated = accelerated;
        }

        @Override public boolean isHardwareAccelerated() { return accelerated; }
        @Override public int getMaximumBitmapWidth() { return 4096; }
        @Override public int getMaximumBitmapHeight() { return 8192; }

        @Override
        public void drawRect(Rect r, Paint paint) {
            // Copies the rect, because a caller may reuse one Rect object for several draws.
            rects.add(new Rect(r));
        }
    }

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh screen and view tree.
     */
    private final Activity screen = Robolectric.buildActivity(Html70104.class).setup().get();
    private final NestedScrollWebView webView = screen.findViewById(R.id.webView1);
    private final MaxTextureSizeLinearLayout column = (MaxTextureSizeLinearLayout) webView.getParent();
    private final ScrimInsetsFrameLayout scrim = (ScrimInsetsFrameLayout) column.getParent();

    @Test
    public void recordsTheTextureLimitsOnTheFirstAcceleratedDraw() {
        assertEquals(column, screen.findViewById(R.id.contentAdLayout).getParent());
        // The limits are static and may already be set by an earlier screen's draw, so they are
        // zeroed first.
        TextureLimits.maxWidth = 0;
        TextureLimits.maxHeight = 0;
        // A software canvas records nothing. Only the first hardware-accelerated draw stores the
        // canvas's limits of 4096 by 8192.
        column.onDraw(new RecordingCanvas(false));
        assertEquals(0, TextureLimits.maxWidth);
        column.onDraw(new RecordingCanvas(true));
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(8192, TextureLimits.maxHeight);
        // After recording, the layout marks itself willNotDraw, so later passes skip its onDraw.
        assertTrue(column.willNotDraw());

        // On an accelerated draw, MaxTextureSizeView detaches itself from its parent.
        final MaxTextureSizeView probe = new MaxTextureSizeView(screen, null);
        column.addView(probe);
        probe.draw(new RecordingCanvas(true));
        assertNull(probe.getParent());
    }

    /** A nested-scrolling parent that takes a third of each pre-scroll. */
    private static final class ScrollParent extends FrameLayout {
        /**
         * Logs each pre-scroll dy, then each nested scroll's consumed and unconsumed dy, in the
         * order they arrive.
         */
        final List<Integer> scrolls = new ArrayList<>();
        /** How far the next pre-scroll moves the target up. */
        int shift;

        ScrollParent(Context context) {
            super(context);
        }

        @Override public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepts only gestures on the vertical axis.
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            scrolls.add(dy);
            // Integer division takes a third, rounded toward zero: 30 gives 10 and -30 gives -10.
            consumed[1] = dy / 3;
            // Moves the target up by shift once and then clears it, so only the first pre-scroll
            // moves the view.
            target.offsetTopAndBottom(-shift);
            shift = 0;
        }

        @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scrolls.add(dyConsumed);
            scrolls.add(dyUnconsumed);
        }
    }

    private static void touch(View view, int action, int y) {
        final long now = SystemClock.uptimeMillis();
        // Coordinates are local to the view; x is fixed at 50 and y is as given.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, 50, y, 0));
    }

    @Test
    public void offersVerticalDragsToItsNestedScrollingParent() {
        final ScrollParent parent = new ScrollParent(screen);
        column.removeView(webView);
        parent.addView(webView);

        // DOWN starts a vertical nested scroll, which ScrollParent accepts.
        touch(webView, MotionEvent.ACTION_DOWN, 100);
        assertTrue(webView.hasNestedScrollingParent());
        // Dragging from 100 to 70 gives dy 30. The parent pre-consumes 10, and the WebView takes
        // the remaining 20, reporting 20 consumed and 0 unconsumed.
        touch(webView, MotionEvent.ACTION_MOVE, 70);
        assertEquals(List.of(30, 20, 0), parent.scrolls);
        parent.scrolls.clear();
        // Moving back to 100 gives dy -30. The parent takes -10, and the remaining -20 is reported
        // as unconsumed.
        touch(webView, MotionEvent.ACTION_MOVE, 100);
        assertEquals(List.of(-30, 0, -20), parent.scrolls);
        // UP stops the nested scroll and drops the parent.
        touch(webView, MotionEvent.ACTION_UP, 100);
        assertFalse(webView.hasNestedScrollingParent());
    }

    @Test
    public void keepsTheWebViewsCoordinatesSteadyWhenTheParentMovesIt() throws Exception {
        final ScrollParent parent = new ScrollParent(screen);
        column.removeView(webView);
        parent.addView(webView);
        // Puts the ScrollParent into the screen's view tree.
        column.addView(parent);
        final List<Float> seen = new ArrayList<>();
        // Two proxies wrap the WebView's provider. Every MotionEvent that reaches the view
        // delegate's onTouchEvent has its y logged before the real delegate gets it.
        final Object provider = ReflectionHelpers.getField(webView, "mProvider");
        final Object delegate = ((WebViewProvider) provider).getViewDelegate();
        final Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onTouchEvent")) seen.add(((MotionEvent) args[0]).getY());
                    return method.invoke(delegate, args);
                });
        // Swaps in a provider proxy that hands out the recording delegate and forwards every other
        // call to the real provider.
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewProvider.class},
                (proxy, method, args) -> method.getName().equals("getViewDelegate") ? recorder : method.invoke(provider, args)));

        // The first pre-scroll moves the WebView up 10 pixels. The WebView subtracts that offset
        // from every later event of the gesture, so each y of 70 reaches the delegate as 60, while
        // the DOWN at 100 arrives unchanged.
        parent.shift = 10;
        touch(webView, MotionEvent.ACTION_DOWN, 100);
        touch(webView, MotionEvent.ACTION_MOVE, 70);
        touch(webView, MotionEvent.ACTION_MOVE, 70);
        touch(webView, MotionEvent.ACTION_UP, 70);
        assertEquals(List.of(100f, 60f, 60f, 60f), seen);
    }

    @Test
    public void paintsTheScrimOverTheInsets() {
        // With no insets, the scrim has nothing to paint.
        scrim.layout(0, 0, 100, 200);
        RecordingCanvas canvas = new RecordingCanvas(false);
        scrim.draw(canvas);
        assertTrue(canvas.rects.isEmpty());

        // Insets of left 8, top 24, right 8 and bottom 48 on a 100 by 200 frame give four bands,
        // drawn in this order: top from 0 to 24 at full width, bottom from 152 (200 minus 48) to
        // 200, then left from 0 to 8 and right from 92 (100 minus 8) to 100, both between 24 and
        // 152.
        scrim.fitSystemWindows(new Rect(8, 24, 8, 48));
        canvas = new RecordingCanvas(false);
        scrim.draw(canvas);
        assertEquals(List.of(new Rect(0, 0, 100, 24), new Rect(0, 152, 100, 200), new Rect(0, 24, 8, 152), new Rect(92, 24, 100, 152)),
                canvas.rects);
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        // getDecodeFormat is not public, so reflection reads the format that Glide set up for this
        // app's context.
        final Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(screen)));
    }
}

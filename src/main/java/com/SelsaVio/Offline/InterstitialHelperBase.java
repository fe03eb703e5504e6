/*
 * Base for interstitial ad wrappers. Subclasses report readiness, loading and display state
 * through the abstract methods, and this class uses getState() to decide when a caller's pending
 * Runnable runs relative to showing and loading. show stores the Runnable; onLoadSucceeded and
 * onLoadFailed, called when a load ends, may run it, and each reports to
 * InterstitialAds.onInterstitialFinished. Separately, static fields shared by all instances hold
 * an audio item captured by AudioServiceReceiver from a paused-playback broadcast.
 */
package com.SelsaVio.Offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Abstracts the lifecycle of a single interstitial advertisement instance.
 */
public abstract class InterstitialHelperBase {
    boolean active = true;

    /**
     * Set while an audio item is expected; the receiver stores the next Paused item in currentItem
     * and clears this flag.
     */
    static boolean awaitingItem;
    static AudioItem currentItem;
    static Context appContext;
    static AudioServiceReceiver audioReceiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && "".equals(intent.getAction())) {
                final String action = intent.getStringExtra("");
                // Only the Paused state is acted on, and only while awaitingItem is set; every
                // other playback state is ignored.
                switch (AudioNotifications.PlaybackState.valueOf(action)) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        // ignore
                        break;
                }
            }
        }
    }

    private Runnable pendingRunnable;

    protected abstract boolean isReady(Activity activity);

    protected abstract void requestLoad();

    protected void onClosed() {}

    protected abstract boolean isLoaded();

    protected abstract boolean isShowing();

    protected abstract int getState();

    /**
     * The Runnable runs at most once per show call because runPendingRunnable clears it. Example:
     * in state BEFORE_SHOW with nothing loaded, the first block runs it, and the second block
     * finds it already null. The return value is true only when isLoaded() reports a loaded ad.
     */
    public final boolean show(Runnable pending) {
        boolean result = false;
        pendingRunnable = pending;
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runPendingRunnable();
            InterstitialAds.onInterstitialFinished();
        }
        if (isLoaded()) {
            result = true;
        }
        if (!result || (getState() == InterstitialState.WITH_SHOW)) {
            runPendingRunnable();
            InterstitialAds.onInterstitialFinished();
        }
        return result;
    }

    /**
     * The pending Runnable runs on failure only in state ON_LOAD_RESULT; in other states it stays
     * stored.
     */
    protected final void onLoadFailed() {
        if (getState() == InterstitialState.ON_LOAD_RESULT) {
            runPendingRunnable();
        }
        InterstitialAds.onInterstitialFinished();
    }

    /**
     * On success the Runnable runs in state ON_LOAD_SUCCESS or ON_LOAD_RESULT.
     */
    protected final void onLoadSucceeded() {
        if ((getState() == InterstitialState.ON_LOAD_SUCCESS) || (getState() == InterstitialState.ON_LOAD_RESULT)) {
            runPendingRunnable();
        }
        InterstitialAds.onInterstitialFinished();
    }

    private void runPendingRunnable() {
        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }
}

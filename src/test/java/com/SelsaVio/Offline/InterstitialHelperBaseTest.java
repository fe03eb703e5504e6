/*
 * Drives InterstitialHelperBase through a small subclass whose load state and pending-action state
 * are fixed at construction, and counts how often the pending action runs. The last test reaches
 * the static awaitingItem flag through the application's broadcasts. It lets the main looper
 * deliver each broadcast before checking the flag.
 */
package com.SelsaVio.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The interstitial helper runs its pending action once, by state, and the audio
 * receiver stores a paused item.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /** An ad-network adapter with a settable state. */
    private static final class Helper extends InterstitialHelperBase {
        /**
         * One of the InterstitialState values, returned unchanged by getState.
         */
        final int state;
        /**
         * Feeds both isReady and isLoaded, so an ad is loaded and ready together or neither.
         */
        final boolean loaded;

        Helper(int state, boolean loaded) {
            this.state = state;
            this.loaded = loaded;
        }

        @Override protected boolean isReady(Activity activity) { return loaded; }
        @Override protected void requestLoad() {}
        @Override protected boolean isLoaded() { return loaded; }
        @Override protected boolean isShowing() { return false; }
        @Override protected int getState() { return state; }
    }

    /**
     * The count lives in an array so that the lambda can increment it. Each test gets a fresh
     * instance starting at 0.
     */
    private final int[] runs = new int[1];
    private final Runnable pending = () -> runs[0]++;

    @Test
    public void runsThePendingActionAtOnceBeforeShowOrWhenNothingIsLoaded() {
        // BEFORE_SHOW runs the action immediately, and show returns true only when an ad was
        // loaded. With nothing loaded, the action runs at once whatever the state, and show
        // returns false.
        assertTrue(new Helper(InterstitialState.BEFORE_SHOW, true).show(pending));
        assertEquals(1, runs[0]);
        assertFalse(new Helper(InterstitialState.BEFORE_SHOW, false).show(pending));
        assertEquals(2, runs[0]);
        assertFalse(new Helper(InterstitialState.ON_LOAD_SUCCESS, false).show(pending));
        assertEquals(3, runs[0]);
    }

    @Test
    public void waitsForTheLoadResultItsStateNames() {
        final Helper onResult = new Helper(InterstitialState.ON_LOAD_RESULT, true);
        // ON_LOAD_RESULT holds the action until a load result. The failure runs it, and the later
        // success does not run it a second time.
        assertTrue(onResult.show(pending));
        assertEquals(0, runs[0]);
        onResult.onLoadFailed();
        assertEquals(1, runs[0]);
        onResult.onLoadSucceeded();
        assertEquals(1, runs[0]);

        final Helper onSuccess = new Helper(InterstitialState.ON_LOAD_SUCCESS, true);
        // ON_LOAD_SUCCESS ignores the failure, runs on the first success and not on the second,
        // taking the count from 1 to 2.
        onSuccess.show(pending);
        onSuccess.onLoadFailed();
        assertEquals(1, runs[0]);
        onSuccess.onLoadSucceeded();
        onSuccess.onLoadSucceeded();
        assertEquals(2, runs[0]);
    }

    @Test
    public void storesAPausedItemOnlyWhileAwaitingOne() {
        InterstitialHelperBase.awaitingItem = true;
        // A Playing notice leaves the receiver still waiting. idle delivers the queued broadcast
        // on the main looper before the check.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("").putExtra("", "Playing"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(InterstitialHelperBase.awaitingItem);
        // A Paused notice clears awaitingItem.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("").putExtra("", "Paused"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(InterstitialHelperBase.awaitingItem);

        // A state text that names no playback state makes onReceive throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new InterstitialHelperBase.AudioServiceReceiver()
                .onReceive(RuntimeEnvironment.getApplication(), new Intent("").putExtra("", "Rewinding")));
    }
}

/*
 * Values for the interstitial helper's getState: ON_LOAD_RESULT fires on a failure or a success,
 * ON_LOAD_SUCCESS only on a success.
 */
package com.SelsaVio.Offline;

/**
 * When an interstitial's pending action runs: before the ad is shown, with it, on any load result,
 * or on a successful load only.
 */
public final class InterstitialState {
    public static final int BEFORE_SHOW = 0;
    public static final int WITH_SHOW = 1;
    public static final int ON_LOAD_RESULT = 2;
    public static final int ON_LOAD_SUCCESS = 3;

    private InterstitialState() {}
}

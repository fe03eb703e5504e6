/*
 * show asks the activity whether ads are on. When they are off, it sets the ad layout to GONE so
 * it takes no space; otherwise it leaves the layout untouched.
 */
package com.SelsaVio.Offline;

import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' ads. This build has no ad network, so a screen whose ads are off only hides its ad
 * layout, and nothing is loaded.
 */
public final class InterstitialAds {

    private InterstitialAds() {}

    public static void show(AndromoActivity activity, LinearLayout adLayout, AdPlacement.Type placement) {
        if (!activity.isAdEnabled()) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The notice that an interstitial's turn is over; nothing in this build waits on it.
     */
    public static void onInterstitialFinished() {
    }
}

/*
 * Abstract base activity: onCreate runs the platform setup and then hands the screen's layout to
 * the subclass. Subclasses answer the abstract questions about their classes, type, title and ads,
 * and AdConfig turns an ad network name into on or off.
 */
package com.SelsaVio.Offline;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: onCreate lays out the screen's content through setContentLayout(),
 * and each screen names its classes, type, title and whether its ads are on.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public abstract String[] getActivityClassNames();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdEnabled();

    protected abstract void setContentLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the subclass inflates its layout into an activity that
        // AppCompat has already set up.
        setContentLayout();
    }

    protected void setActivityTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Says whether a screen's ads are on for the ad network that it names; "none" means off.
     */
    public static class AdConfig {
        public boolean isEnabled(Context context, String network) {
            // Only the exact, case-sensitive text none turns ads off; null or any other network
            // name counts as on.
            return !"none".equals(network);
        }
    }
}

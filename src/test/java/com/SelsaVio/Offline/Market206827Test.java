/*
 * Runs Market206827.runIntent against a context whose store sublink resource can be swapped, and
 * reads the URL of the activity it started. By default, the market: link is recorded without any
 * resolution check. After onlyABrowser, market: links throw and the code falls back to a Play web
 * page. The Amazon and alternative stores build their links from the app id. Each test resets the
 * static store afterwards.
 */
package com.SelsaVio.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The store link opens the app's page in the store that the build is for.
 */
@RunWith(RobolectricTestRunner.class)
public class Market206827Test {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        ExternalLinkHelper.store = ExternalLinkHelper.GOOGLE_PLAY;
    }

    /** The app, with another Market206827_sublink. */
    private Context withSublink(final String sublink) {
        // The override answers only the sublink id; every other string comes from the app's own
        // resources.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return (id == R.string.Market206827_sublink) ? sublink : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public Context getApplicationContext() {
                // Returning itself keeps the override in place for code that goes through the
                // application context.
                return this;
            }
        };
    }

    /** From here on only a browser takes links: an intent that no app takes throws. */
    static void onlyABrowser() {
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // Registers a browser activity for VIEW on http and https only, with the DEFAULT category
        // that implicit starts need.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        final IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // Turns on resolution checks for the application, so market: and amzn: intents now throw
        // ActivityNotFoundException.
        shadowOf(app).checkActivities(true);
    }

    private String openedUrl(Context context) {
        new Market206827().runIntent(context);
        final Intent started = shadowOf(app).getNextStartedActivity();
        // null means runIntent started nothing, as when it shows a toast instead.
        return (started == null) ? null : started.getDataString();
    }

    @Test
    public void opensGooglePlayOrItsWebPage() {
        assertEquals("market://" + app.getString(R.string.Market206827_sublink), openedUrl(app));
        assertEquals("market://dev?id=42", openedUrl(withSublink("dev?id=42")));

        onlyABrowser();
        // Once market: throws, the sublink is placed under a Play web address; the expected
        // scheme, http or https, varies with the sublink's kind.
        assertEquals("http://play.google.com/store/apps/details?id=com.example.app", openedUrl(withSublink("details?id=com.example.app")));
        assertEquals("https://play.google.com/store/apps/dev?id=42", openedUrl(withSublink("dev?id=42")));
        assertEquals("http://play.google.com/store/search?q=archive", openedUrl(withSublink("search?q=archive")));
    }

    @Test
    public void opensAmazonsStoreWhenTheSublinkHasAnId() {
        ExternalLinkHelper.store = ExternalLinkHelper.AMAZON;
        assertEquals("amzn://apps/com.example.app", openedUrl(withSublink("details?id=com.example.app&hl=en")));

        // Without an id, nothing starts and a toast with unable_to_open_market_link is shown.
        assertNull(openedUrl(withSublink("search?q=archive")));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensTheAlternativeStoreWhenTheSublinkHasAnId() {
        ExternalLinkHelper.store = ExternalLinkHelper.ALTERNATIVE;
        // The result is the alternative_store_url resource followed by the id; without an id,
        // nothing starts.
        assertEquals(app.getString(R.string.alternative_store_url) + "com.example.app", openedUrl(withSublink("details?id=com.example.app")));
        assertNull(openedUrl(withSublink("search?q=archive")));
    }
}

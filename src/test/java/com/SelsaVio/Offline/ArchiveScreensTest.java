/*
 * Runs the same checks once per archive screen, fed by the screens() parameters: the class, its
 * title string and its start-page string. Each test builds the screen through Robolectric and then
 * drives its WebView: the WebViewClient and WebChromeClient found on the WebView's shadow, plus
 * the activity's key and menu handling. Results are read from the last loaded URL or from the next
 * activity that the application started. ExternalLinkHelper.store is static, so changes to it are
 * undone after each test.
 */
package com.SelsaVio.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The two archive screens, each run from its start: pages, back, refresh, links, downloads,
 * geolocation, quota and the ads that they hand on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ArchiveScreensTest {

    /**
     * name = {0} labels each run with the screen class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Html70104.class, R.string.Html70104_activity_title, R.string.Html70104_webview_content},
                {Html70121.class, R.string.Html70121_activity_title, R.string.Html70121_webview_content}});
    }

    private final Class<? extends Activity> screen;
    private final int titleId;
    private final int contentId;
    private final String pages;

    public ArchiveScreensTest(Class<? extends Activity> screen, int titleId, int contentId) {
        this.screen = screen;
        this.titleId = titleId;
        this.contentId = contentId;
        // Each screen's pages live in an asset folder named after its class, so the pages of
        // Html70104 sit under android_asset/Html70104.
        this.pages = "file:///android_asset/" + screen.getSimpleName();
    }

    @After
    public void resetStore() {
        // Restores the default store, so a test that switched to AMAZON does not leak into the
        // next run or into another test class.
        ExternalLinkHelper.store = ExternalLinkHelper.GOOGLE_PLAY;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static Intent startedIntent() {
        // Pops the next recorded start from the application. Each call consumes one intent, and
        // null means nothing else was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensOnItsDefaultPageAPageExtraOrSavedHistory() throws Exception {
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        final Activity activity = controller.get();
        assertEquals(activity.getString(titleId), activity.getTitle().toString());
        final String url = shadowOf(webView(activity)).getLastLoadedUrl();
        // The first load is the screen's content string resource. It must point into the screen's
        // own asset folder, and opening the asset without an exception proves the file exists.
        assertEquals(activity.getString(contentId), url);
        assertTrue(url.startsWith(pages + "/"));
        activity.getAssets().open(url.substring("file:///android_asset/".length())).close();
        // Ads are off in this build, so InterstitialAds.show has collapsed the ad layout.
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        if (activity instanceof Html70121) {
            // After setup, Html70121 has set its activityIndex to 1.
            assertEquals(1, ((Html70121) activity).activityIndex);
        }
        // The screen passes its own resume and pause on to the WebView; both edges are checked.
        assertTrue(shadowOf(webView(activity)).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(webView(activity)).wasOnPauseCalled());
        controller.resume();

        // Two history entries end on page2. recreate saves and restores the state, and the new
        // WebView must come back on page2 with the start page behind it.
        shadowOf(webView(activity)).pushEntryToHistory(url);
        shadowOf(webView(activity)).pushEntryToHistory(pages + "/page2.html");
        final Activity restored = controller.recreate().get();
        assertEquals(pages + "/page2.html", webView(restored).getUrl());
        assertTrue(webView(restored).canGoBack());

        // A NAVIGATION_PAGE extra is a path inside the folder: /page2.html is appended to the
        // folder URL.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("com.SelsaVio.Offline.NAVIGATION_PAGE", "/page2.html");
        final Activity onPage = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(pages + "/page2.html", shadowOf(webView(onPage)).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheDialerAnotherAppOrTheWebView() {
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        final WebView webView = webView(activity);
        final WebViewClient client = client(activity);

        // A tel: link opens the dialer with ACTION_DIAL and the unchanged URI; true tells the
        // WebView not to load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent started = startedIntent();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:+15550100", started.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        started = startedIntent();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("mailto:info@example.com", started.getDataString());

        // Web links stay inside the screen: the client loads them into the WebView itself and
        // starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/"));
        assertEquals("http://example.com/", shadowOf(webView).getLastLoadedUrl());
        assertNull(startedIntent());
        webView.loadUrl(pages + "/page2.html");
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("http://example.com/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksThatNoAppTakesStayInTheScreen() {
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        // From here on, startActivity throws ActivityNotFoundException for any intent that no
        // installed activity resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "tel:+15550100"));
        // The failed dialer start is caught and reported by a toast with the dialer_not_available
        // string.
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());

        // A geo: link that no app takes is loaded into the WebView instead.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "geo:0,0?q=Paris"));
        assertEquals("geo:0,0?q=Paris", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void storeLinksGoToTheLinkHelperFirst() {
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        final WebView webView = webView(activity);

        // Store links go through ExternalLinkHelper.handleUrl. With the default store, the https
        // Play page becomes the market: form of the same id.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=com.example.app"));
        assertEquals("market://details?id=com.example.app", startedIntent().getDataString());

        // Switching the static store changes the target for the next link; the @After method
        // switches it back.
        ExternalLinkHelper.store = ExternalLinkHelper.AMAZON;
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "market://details?id=com.example.app"));
        assertEquals("amzn://apps/com.example.app", startedIntent().getDataString());

        // This link has no id parameter, so handleUrl declines it. The client then loads it in the
        // WebView and starts nothing.
        final String noId = "https://play.google.com/store/apps/details?hl=en";
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, noId));
        assertNull(startedIntent());
        assertEquals(noId, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndShowsLoadingWhilePagesLoad() {
        // The controller only runs create, so the page start below arrives before the menu exists.
        // The refresh item must still show loading once start, resume and visible have built the
        // action bar.
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create();
        final Activity activity = controller.get();
        final WebView webView = webView(activity);
        client(activity).onPageStarted(webView, pages + "/index.html", null);
        controller.start().resume().visible();
        final Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        final MenuItem refresh = actionBar.getMenu().findItem(R.id.refresh);
        // An expanded action view on the refresh item is the loading indicator.
        assertTrue(refresh.isActionViewExpanded());

        // Each page start expands it and each finish collapses it: index starts and finishes, then
        // page2 starts and finishes.
        client(activity).onPageFinished(webView, pages + "/index.html");
        assertFalse(refresh.isActionViewExpanded());
        client(activity).onPageStarted(webView, pages + "/page2.html", null);
        assertTrue(refresh.isActionViewExpanded());
        client(activity).onPageFinished(webView, pages + "/page2.html");
        assertFalse(refresh.isActionViewExpanded());

        // Selecting refresh reloads the WebView exactly once, and the menu reports the item as
        // handled.
        assertTrue(actionBar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backWalksTheWebViewHistoryFirst() {
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        final WebView webView = webView(activity);
        // History holds the start page, then page2. One Back press goes back one step instead of
        // finishing the screen, leaving the start page with nothing behind it.
        shadowOf(webView).pushEntryToHistory(activity.getString(contentId));
        shadowOf(webView).pushEntryToHistory(pages + "/page2.html");

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(activity.getString(contentId), webView.getUrl());
        assertFalse(webView.canGoBack());
    }

    @Test
    public void downloadsGoToAViewerOrElseTheBrowser() {
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        final String url = "http://example.com/guide.pdf";
        // A PDF download with a known MIME type is offered to a viewer through ACTION_VIEW,
        // carrying both the URL and the type. Resolution checks are not on yet, so the start is
        // recorded.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
        Intent started = startedIntent();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        assertEquals("application/pdf", started.getType());

        // Now only the browser resolves. A type that no app takes falls back to a plain view of
        // the URL with no type, which the browser's http filter accepts.
        Market206827Test.onlyABrowser();
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "", "", "application/x-unknown", 10);
        started = startedIntent();
        assertEquals(url, started.getDataString());
        assertNull(started.getType());
    }

    @Test
    public void pagesGetNoLocationAndTwiceTheirDatabaseEstimate() {
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        final WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        final Object[] answer = new Object[1];
        // answer captures what the callback received. The geolocation callback receives allow
        // false, so pages are denied location.
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> answer[0] = allow);
        assertEquals(Boolean.FALSE, answer[0]);

        // With an estimated size of 5,000,000 bytes, the quota handed to the updater is
        // 10,000,000, twice the estimate. The current and total quotas of 0 play no part.
        chrome.onExceededDatabaseQuota("https://example.com", "db", 0, 5_000_000, 0, quota -> answer[0] = quota);
        assertEquals(10_000_000L, answer[0]);
    }
}

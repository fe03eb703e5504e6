/*
 * Shows HTML content in a WebView inside an ad-capable activity. The page is one of three: a page
 * under the bundled Html70121 asset folder named by the launch intent, a restored WebView state,
 * or a URL from a string resource. onCreate configures the WebView and installs
 * ArchiveWebViewClient, which routes tapped links to dialer, viewer or external-link intents and
 * toggles the refresh item's action view around page loads, and ArchiveChromeClient, which answers
 * geolocation and storage-quota requests. A geolocation prompt that needs the runtime location
 * permission is parked in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers it under request code 1. Lifecycle callbacks pause and resume the WebView through
 * reflection and stop and start cookie syncing.
 */
package com.SelsaVio.Offline;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html70121 extends AndromoActivity {
    /**
     * Static, so one ad configuration is shared by every instance of this activity; isAdEnabled
     * asks it with this activity and a fixed key.
     */
    private static AndromoActivity.AdConfig adHelper = new AndromoActivity.AdConfig();

    @Override
    public final String[] getActivityClassNames() {
        // Class names in this array are relative to the package; onCreate searches the same array
        // to find this activity's position.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html70121_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // supply archive's content view
        setContentView(R.layout.webview_main);
    }

    /**
     * Position of this class in the activity class array, or -1 if no entry matches.
     */
    int activityIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // find activity index
        if (activityIndex == -1) {
            // Entries are stored relative to the package, so the package name plus "." is prefixed
            // before comparing. For example, entry "Html70121" matches
            // com.SelsaVio.Offline.Html70121.
            final String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            final String className = getClass().getName();
            final String packageName = getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0, n = activityClasses.length; i < n; i++) {
                if (className.equals(packageName + activityClasses[i])) {
                    activityIndex = i;
                    // Stopping at the first match means that if the array lists this class twice,
                    // the lower index is kept.
                    break;
                }
            }
        }

        // configure content window
        setActivityTitle(R.string.Html70121_activity_title);

        // The cookie sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        // get webview reference and configure it
        webView = findViewById(R.id.webView1);
        // The chrome client is installed before geolocation is configured, so location prompts
        // from the page reach ArchiveChromeClient.onGeolocationPermissionsShowPrompt.
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and the third-party cookie switch only exist from API 21, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // better compatibility with mixed HTTP/S content
            // only required for API 21+ (Lollipop)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // allow third party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // ECLAIR_MR1 is API 7, so plugin state is only set on API 8 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // enable plugins if available
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoom settings
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // A single zoomEnabled flag drives built-in zoom, zoom support, overview mode and wide
        // viewport together, while the on-screen zoom buttons stay hidden, so zooming is by pinch
        // only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to whatever app can view the URL with the reported MIME type; if no
        // app matches, ExternalLinkHelper opens the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // load page resources
        String url = "";
        final Intent launchIntent = getIntent();
        if (launchIntent != null) {
            url = launchIntent.getStringExtra("com.SelsaVio.Offline.NAVIGATION_PAGE");
        }
        boolean loadAssetLocation = false;
        if (url != null) {
            if (!url.equals("")) {
                loadAssetLocation = true;
                url = "file:///android_asset/Html70121" + url;
            }
        }
        if (loadAssetLocation) {
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Html70121_webview_content));
        }

        // initialize advertisements
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Content ads are placed into contentAdLayout only after the WebView has started its load.
        InterstitialAds.show(this, adLayout, AdPlacement.Type.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept so the page callbacks can expand and collapse it. If a page
        // began loading before the menu existed, updateRefreshIcon had nothing to expand then, so
        // it is expanded here.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumeEvent = true;

        // Back walks the WebView's history first; only when there is no page to go back to does
        // the activity's default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            consumeEvent = super.onKeyDown(keyCode, event);
        }
        return consumeEvent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumeEvent = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh reloads the current page in place and consumes the menu event.
                if (webView != null) {
                    webView.reload();
                }
                break;
            default:
                consumeEvent = super.onOptionsItemSelected(item);
                break;
        }
        return consumeEvent;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView's own onPause is called by name through invokeWebViewMethod; stopSync pairs with
        // startSync in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the requestPermissions calls in ArchiveChromeClient. Access is
            // granted only when the first result is PERMISSION_GRANTED, so an empty result array
            // counts as denial. The pending fields are cleared so the callback is answered once.
            case 1: {
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    final boolean granted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending geolocation request: let the superclass handle it
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // saveState here pairs with restoreState in onCreate, which is used only when the launch
        // intent names no asset page.
        super.onSaveInstanceState(outState);
        // save the state of the WebView
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
     * Before the menu is created refreshItem is null and nothing happens.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Selects the branch in shouldOverrideUrlLoading that sends non-asset links to
     * ExternalLinkHelper instead of loading them in the WebView.
     */
    private boolean externalLinks = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to show the
     * loading state on a freshly built menu.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A geolocation prompt waiting on the runtime permission dialog, answered in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    WebView webView;
    MenuItem refreshItem;
    private int savedIndex = -1;

    private final class ArchiveWebViewClient extends WebViewClient {

        /**
         * Last URL handed to an intent or loaded by this client, initially empty; an about:blank
         * navigation reloads it.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state, collapses the refresh action view and flushes cookies to
            // storage with sync().
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading before expanding the refresh item, so a menu built during the load
            // also shows it.
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the navigation was handled here, and returning
            // false lets it load the URL itself.
            boolean consumeEvent = false;

            // ExternalLinkHelper gets the first chance at the URL, then known schemes are sent to
            // intents. For example, "tel:123" opens the dialer with ACTION_DIAL; without a dialer
            // a toast appears, but the event is still consumed, so the WebView does not try the
            // tel link.
            if ((url != null) && !url.equals("")) {
                final Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                if (ExternalLinkHelper.isHandledUrl(url)) {
                    consumeEvent = ExternalLinkHelper.handleUrl(Html70121.this, url);
                }
                if (!consumeEvent) {
                    if (scheme != null) {
                        if (scheme.equals("tel")) {
                            consumeEvent = true;
                            try {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(intent);
                                lastUrl = url;
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                            // mailto, geo and market links open in another app; if no app accepts
                            // them, the WebView loads the URL itself.
                            consumeEvent = true;
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                lastUrl = url;
                            } catch (Exception e) {
                                view.loadUrl(url);
                                lastUrl = url;
                            }
                        }
                        else if (scheme.equals("vnd.youtube")) {
                            // vnd.youtube links follow the same intent-first, WebView-fallback
                            // pattern.
                            consumeEvent = true;
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                lastUrl = url;
                            } catch (Exception e) {
                                view.loadUrl(url);
                                lastUrl = url;
                            }
                        }
                    }
                }
            }

            if (!consumeEvent) {
                if (externalLinks) {
                    try {
                        // Even with external links on, asset URLs stay in the WebView. Any other
                        // URL goes to ExternalLinkHelper and falls back to loading in place if no
                        // activity takes it.
                        if (!URLUtil.isAssetUrl(url)) {
                            try {
                                ExternalLinkHelper.openUrl(view.getContext(), url);
                                lastUrl = url;
                                consumeEvent = true;
                            } catch (ActivityNotFoundException e) {
                                view.loadUrl(url);
                                lastUrl = url;
                                consumeEvent = true;
                            }
                        }
                        else {
                            view.loadUrl(url);
                            lastUrl = url;
                            consumeEvent = true;
                        }
                    } catch (Exception e) {
                        view.loadUrl(url);
                        lastUrl = url;
                        consumeEvent = true;
                    }
                }
                else if (!url.equals("file:///android_asset/webkit/")) {
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url;
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                    consumeEvent = true;
                }
            }

            return consumeEvent;
        }
    }

    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a page exceeds its database quota, the new quota is twice the estimated
            // size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off the request is denied at once, and with the permission already
            // held it is allowed. Otherwise the callback is parked and either a rationale dialog
            // or the system permission request follows. The final false argument tells the WebView
            // not to retain the decision.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html70121.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html70121.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    // OK asks for the permission with code 1, so
                                    // onRequestPermissionsResult answers the parked callback;
                                    // Cancel denies it directly.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request permission
                                        ActivityCompat.requestPermissions(Html70121.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // deny geolocation access
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the rationale dialog without a button counts as denial.
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html70121.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Html70121.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }
                else {
                    callback.invoke(origin, true, false);
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it, so lifecycle calls are
     * skipped on platforms whose WebView lacks the method. Lookup and invocation failures are
     * swallowed so onPause and onResume always complete.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // method not available on this WebView
            } catch (IllegalAccessException e) {
                // method not available on this WebView
            } catch (InvocationTargetException e) {
                // method not available on this WebView
            }
        }
    }
}

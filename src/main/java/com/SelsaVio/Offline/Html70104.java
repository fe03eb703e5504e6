/*
 * Hosts a WebView that shows a bundled asset page, a restored history or a default page, with
 * JavaScript, DOM storage, zoom and cookie syncing set up in onCreate. ChromeClient enlarges
 * storage quota and handles location prompts, keeping the WebView callback and origin in shared
 * fields until onRequestPermissionsResult answers request code 1. PageClient tracks whether a page
 * is loading, which drives the refresh menu item's action view. It also routes link clicks:
 * helper-claimed URLs and tel, mailto, geo, market and vnd.youtube links go to other apps, and the
 * rest load inside the WebView. Lifecycle callbacks pause and resume the WebView and cookie sync,
 * and save its history for the next onCreate.
 */
package com.SelsaVio.Offline;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html70104 extends AndromoActivity
{

	/**
	 * Shared by all instances; isAdEnabled queries it with the key "none".
	 */
	private static AndromoActivity.AdConfig adHelper = new AndromoActivity.AdConfig();

	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, so every use checks it first.
	 */
	MenuItem refreshItem;
	
	int pendingRequest = -1;
	
	WebView webView;

	private int loadState = -1;

	/**
	 * Only assigned here, so shouldOverrideUrlLoading always takes its in-view branch for ordinary
	 * links.
	 */
	private boolean openExternal = false;

	/**
	 * True between onPageStarted and onPageFinished; read when the menu is built so that a menu
	 * created during a load starts in the loading state.
	 */
	private boolean loading = false;

	/**
	 * Only assigned here, so geolocation is not switched on in settings and ChromeClient denies
	 * every location prompt.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds a pending location prompt between ChromeClient, its dialog listeners and
	 * onRequestPermissionsResult, which clears it after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;

	private String geoOrigin = null;

	// invokes a no-argument WebView method by name, ignoring it if unavailable
	private void callWebViewMethod(String method)
	{
		if (webView != null)
		{
			try
			{
				// The lookup passes no parameter types, so only a public zero-argument method with
				// this exact name matches; the callers pass "onPause" and "onResume".
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}


	@Override
	public final String[] getActivityClassNames ()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html70104_activity_title);
	}

	@Override
	protected final boolean isAdEnabled()
	{
		return Html70104.adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Shows a load in progress by expanding the refresh item's action view, which onPageFinished
	 * collapses again; does nothing before the menu is inflated.
	 */
	protected final void disableRefreshItem()
	{
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html70104_activity_title);
		// The sync manager has to exist before onPause, onResume and PageClient call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);


		// Both clients are attached before any load below, so even the first page reports its
		// start and finish to PageClient.
		webView.setWebChromeClient(new Html70104.ChromeClient());

		if (this.geolocationEnabled)
		   webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new Html70104.PageClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, inside the app's private data
		// directory.
		webView.getSettings().setDatabasePath("/data/data/"+this.getPackageName()+"/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance are only set from Lollipop (API 21)
		// onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		
		// Plugin state is set only on API levels above ECLAIR_MR1 (7).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		
		// Downloads are not saved here; the URL and MIME type are passed to whichever app can view
		// them.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					// no app can view it, so hand the url to the external link helper
					ExternalLinkHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// load the requested page, the saved state or the default page
		
		String content="";
		
		Intent intent = getIntent();
		// A missing extra leaves content null, which the check below treats the same as an empty
		// string.
		if (intent!=null)
			content = intent.getStringExtra("com.SelsaVio.Offline.NAVIGATION_PAGE");
		
		if (content!=null && !content.equals(""))
		{
			content = "file:///android_asset/Html70104"+content;
			webView.loadUrl(content);
		}
		else
			if (savedInstanceState!=null)
				webView.restoreState(savedInstanceState);
			else 
				webView.loadUrl(getString(R.string.Html70104_webview_content));

		// Content-placement ads are placed into this layout after the page load has been started.
		LinearLayout adContentLayout = findViewById(R.id.contentAdLayout);
		InterstitialAds.show(this, adContentLayout, AdPlacement.Type.CONTENT);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so that PageClient and disableRefreshItem can toggle its action view as loads start
		// and finish.
		refreshItem = menu.findItem(R.id.refresh);
		
		// Reflects a load that began before the menu was created.
		if (loading)
			this.disableRefreshItem();
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		// Back moves through the WebView history first, and the activity handles it only when
		// there is no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret=false;
		
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// If the view is missing the reload is skipped, but the item still counts as
				// handled.
				if (webView != null)
					webView.reload();
				ret=true;
			} break;
			default:
				ret=super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// WebView timers and cookie syncing stop while the activity is not in the foreground.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    // Code 1 is the location request made from ChromeClient; when no prompt is pending, the
	    // case falls through to the base handler.
	    switch (requestCode) {
	        case 1:
		            // If request is cancelled, the result arrays are empty.
	        	    if (geoCallback != null && geoOrigin != null)
	        	   {
		        	   // An empty grant array, as on a cancelled request, counts as a denial.
		        	   boolean resultYes = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		        	   // The final false asks the WebView not to remember the decision for this
		        	   // origin.
		        	   geoCallback.invoke(geoOrigin, resultYes, false);
		        	   // Clearing the fields ensures a later result cannot answer the same prompt
		        	   // a second time.
		        	   geoCallback = null;
		        	   geoOrigin = null;
		        	   break;
	        	   }
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the back/forward history, which onCreate restores when no page extra is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{

		super.onStop();
	}

	private final class ChromeClient extends android.webkit.WebChromeClient
	{

        ChromeClient()
		{}

		@Override
		public void onExceededDatabaseQuota(String url, String database_identifier, long quota, long estimated_size, long total_used_quota, WebStorage.QuotaUpdater quota_updater)
		{
			// Grants twice the estimated size, so a 1 MB estimate yields a 2 MB quota.
			quota_updater.updateQuota(2 * estimated_size);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
		        // Without the runtime permission the prompt is parked and answered later; if the
		        // permission is already held, the origin is granted immediately.
		        if (ContextCompat.checkSelfPermission(Html70104.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		        {
					geoCallback = callback;
					geoOrigin = origin;
		            // After an earlier refusal, a rationale dialog comes first: OK requests the
		            // permission, while Cancel or dismissing the dialog denies the origin.
		            if (ActivityCompat.shouldShowRequestPermissionRationale(Html70104.this,android.Manifest.permission.ACCESS_FINE_LOCATION))
		            {
		    		    String message = getString(R.string.location_permission_request);
		    		    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int id) {
		    					switch (id) {
		    					case DialogInterface.BUTTON_NEGATIVE:
		    						geoCallback.invoke(geoOrigin, false, false);
		    						break;
		    					case DialogInterface.BUTTON_POSITIVE:
		    			            ActivityCompat.requestPermissions(Html70104.this,
		    			                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
		    			                    1);
		    						break;
		    					}
		    				}
		    			};
		    		    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		    				public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
		    				}
		    			};
		    		    new AlertDialog.Builder(Html70104.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		            } else
		            {

		                // No explanation needed, we can request the permission.

		                ActivityCompat.requestPermissions(Html70104.this,
		                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
		                        1);
		            }

		        }
		        else
		        {
		        	callback.invoke(origin, true, false);
		        }
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}

	}
	
	private final class PageClient extends WebViewClient
	{
		/**
		 * The last URL loaded through this client; an about:blank navigation reloads it instead.
		 */
		String lastUrl = "";

        PageClient()
		{}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}


		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Ends the loading state set in onPageStarted, collapses the refresh item and flushes
			// cookies to storage.
			loading = false;
			if (refreshItem!=null)
				MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			loading = true;
			disableRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean ret = false;
			Intent intent;
			String protocol = null;

			// Scheme-specific handling runs only for non-empty URLs; other URLs skip straight to
			// the branch below.
			if ((url != null) && !url.equals(""))
			{

				Uri uri = Uri.parse(url);

				if (uri != null)
					protocol = uri.getScheme();

				// URLs the helper claims stop here, and if the helper declines, the scheme checks
				// continue.
				if (ExternalLinkHelper.isHandledUrl(url) && ExternalLinkHelper.handleUrl(Html70104.this, url))
				{
					return true;
				}
				else if (protocol != null)
				{
					// A tel link opens the dialer; if no dialer starts, a toast is shown and the
					// navigation still counts as handled.
					if (protocol.equals("tel"))
					{
						try
						{
							intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;

						}
						catch (Exception e)
						{
						}
						Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
						return true;
					}
					else if (protocol.equals("mailto") || protocol.equals("geo") || protocol.equals("market"))
					{
						// handle external urls
						try
						{
							// If the viewer fails to start, the URL falls back to the WebView, so
							// these schemes report the navigation handled either way.
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e)
						{
							// no app for it, so load it in the web view
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
					else if (protocol.equals("vnd.youtube"))
					{
						// handle external urls
						try
						{
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e)
						{
							// no app for it, so load it in the web view
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}

			// Reached by URLs that the helper and scheme checks above did not consume.
			if (openExternal)
			{
				// non-asset links go to the external link helper

				try
				{
					// In external mode, asset URLs still stay in the view, and anything that
					// throws here also falls back to the view.
					if (!URLUtil.isAssetUrl(url))
					{
						try
						{
							ExternalLinkHelper.openUrl(view.getContext(), url);
							lastUrl = url;
							ret = true;
						}
						catch (ActivityNotFoundException e2)
						{
							view.loadUrl(url);
							lastUrl = url;
							ret = true;
						}
					}
					else
					{
						view.loadUrl(url);
						lastUrl = url;
						ret = true;
					}
				}
				catch (Exception e)
				{
					view.loadUrl(url);
					lastUrl = url;
					ret = true;
				}
			}
			else
			{
				// Returning false for the webkit asset path lets the WebView load it by itself;
				// every other URL is loaded explicitly and reported as handled.
				if (!url.equals("file:///android_asset/webkit/"))
				{
					// about:blank is replaced with lastUrl, so after page.html was loaded, a blank
					// navigation loads page.html again.
					if (!url.equals("about:blank"))
					{
						view.loadUrl(url);
						lastUrl = url;
					}
					else
						view.loadUrl(lastUrl);
					ret = true;
				}
				else
					ret = false;
			}

			return ret;
		}
	}

}

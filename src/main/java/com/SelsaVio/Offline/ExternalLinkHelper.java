/*
 * Opens URLs in other apps and turns store links into the store that this build targets. handleUrl
 * pulls the app id through extractAppId, picks the Amazon, alternative or Google Play form from
 * the static store field, and opens it through openUrlWithFallback. openUrlWithFallback tries a
 * primary URL and catches ActivityNotFoundException to try a second one. isHandledUrl says which
 * links belong here, and store is package-visible so tests can switch it.
 */
package com.SelsaVio.Offline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the app, and store links in the store that this build is for.
 */
public final class ExternalLinkHelper {

    /**
     * Values for store. Only AMAZON and ALTERNATIVE are tested for, so any other value takes the
     * Google Play path.
     */
    public static final int GOOGLE_PLAY = 0;
    public static final int AMAZON = 1;
    public static final int ALTERNATIVE = 2;

    /**
     * The store that this build is for.
     */
    static int store = GOOGLE_PLAY;

    private ExternalLinkHelper() {}

    public static boolean isAmazonStore() {
        return store == AMAZON;
    }

    public static boolean isAlternativeStore() {
        return store == ALTERNATIVE;
    }

    /**
     * The id parameter of a store sublink or link, "" when there is none: details?id=com.example.app&hl=en
     * gives com.example.app.
     */
    public static String extractAppId(String sublink) {
        // getQueryParameter returns null when there is no id. The null becomes an empty result, so
        // callers test only one case.
        final String appId = Uri.parse(sublink).getQueryParameter("id");
        return (appId != null) ? appId : "";
    }

    /**
     * The alternative store's page for the sublink's app, or null when the sublink has no id.
     */
    public static String getAlternativeStoreUrl(Context context, String sublink) {
        final String appId = extractAppId(sublink);
        // Appends the bare id to the alternative_store_url resource: details?id=com.example.app
        // yields that resource followed by com.example.app.
        return appId.equals("") ? null : context.getString(R.string.alternative_store_url) + appId;
    }

    /**
     * Views url, or fallbackUrl when no app takes url.
     */
    public static void openUrlWithFallback(Context context, String url, String fallbackUrl) {
        try {
            openUrl(context, url);
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException from the first try is caught; a failure on
            // fallbackUrl propagates to the caller.
            openUrl(context, fallbackUrl);
        }
    }

    /**
     * Views url in another app; ActivityNotFoundException goes to the caller.
     */
    public static void openUrl(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or the
        // platform throws. An Activity starts the intent in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Store links are the helper's own: market://details?id=... and
     * http(s)://play.google.com/store/apps/details?id=...
     */
    public static boolean isHandledUrl(String url) {
        // These are plain, case-sensitive prefix checks. A link whose id comes after other
        // parameters, such as details?hl=en&id=x, still matches.
        return url.startsWith("market://details?") || url.startsWith("http://play.google.com/store/apps/details?")
                || url.startsWith("https://play.google.com/store/apps/details?");
    }

    /**
     * Opens a store link in the store that this build is for, and says whether it opened one: a
     * link with no id is left to the caller.
     */
    public static boolean handleUrl(Activity activity, String url) {
        final String appId = extractAppId(url);
        // With no id there is no store page to open, so false lets the caller load the link
        // itself, as the screens' WebView clients do.
        if (appId.equals("")) {
            return false;
        }
        if (isAmazonStore()) {
            // The amzn scheme is tried first, and the amazon.com page for the same id is tried
            // second.
            openUrlWithFallback(activity, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
        }
        else if (isAlternativeStore()) {
            // storeUrl cannot be null here because the id was checked above. The same URL is
            // passed twice, so there is no distinct fallback.
            final String storeUrl = getAlternativeStoreUrl(activity, url);
            openUrlWithFallback(activity, storeUrl, storeUrl);
        }
        else {
            openUrlWithFallback(activity, "market://details?id=" + appId, "https://play.google.com/store/apps/details?id=" + appId);
        }
        return true;
    }
}

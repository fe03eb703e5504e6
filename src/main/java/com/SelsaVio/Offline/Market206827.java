package com.SelsaVio.Offline;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the app store link given by the Market206827_sublink string. Amazon, alternative stores
 * and the default Play Store each get their own URL form, and each open has a web fallback.
 */
public class Market206827 {

    public void runIntent(Context context) {
        final String marketSublink = context.getApplicationContext().getResources().getString(R.string.Market206827_sublink);
        // The Amazon branch needs an app id extracted from the sublink; without one it only shows
        // a toast.
        if (ExternalLinkHelper.isAmazonStore()) {
            final String appId = ExternalLinkHelper.extractAppId(marketSublink);
            if (appId.length() > 0) {
                ExternalLinkHelper.openUrlWithFallback(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (ExternalLinkHelper.isAlternativeStore()) {
            // For an alternative store the same URL serves as both primary and fallback, and a
            // null or empty URL opens nothing.
            final String storeUrl = ExternalLinkHelper.getAlternativeStoreUrl(context, marketSublink);
            if ((storeUrl != null) && !storeUrl.equals("")) {
                ExternalLinkHelper.openUrlWithFallback(context, storeUrl, storeUrl);
            }
        }
        else {
            String fallbackUrl = "http://play.google.com/store/";
            if (marketSublink.startsWith("details?") || marketSublink.startsWith("developer?")) {
                fallbackUrl = "http://play.google.com/store/apps/";
            }
            else if (marketSublink.startsWith("dev?")) {
                fallbackUrl = "https://play.google.com/store/apps/";
            }
            fallbackUrl += marketSublink;
            ExternalLinkHelper.openUrlWithFallback(context, "market://" + marketSublink, fallbackUrl);
        }
    }
}

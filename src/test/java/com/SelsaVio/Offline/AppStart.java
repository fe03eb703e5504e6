/*
 * Drives each launcher entry of the app package through Robolectric's full create, start, resume
 * and visible sequence, and reports what it shows. Each launch intent copies the launcher query,
 * so it keeps ACTION_MAIN, the launcher category and the package; only the target class is set per
 * entry.
 */
package com.SelsaVio.Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (README: "Start"): asks the package manager for
 * the launcher activities, starts each, and prints its title and the URL that its WebView loaded.
 * -Dpage=/page2.html passes a NAVIGATION_PAGE extra. It prints; it tests nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            final Intent intent = new Intent(launcher).setClassName(context, info.activityInfo.name);
            // The page property is read for every launch, so each launcher activity gets the same
            // NAVIGATION_PAGE extra. Without the property, each activity opens its own default
            // page.
            if (System.getProperty("page") != null) {
                intent.putExtra("com.SelsaVio.Offline.NAVIGATION_PAGE", System.getProperty("page"));
            }
            // Class.forName loads the manifest's activity name, and asSubclass fails at once if
            // that class is not an Activity.
            final Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            final WebView webView = activity.findViewById(R.id.webView1);
            System.out.println(info.activityInfo.name + ": \"" + activity.getTitle() + "\" shows " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}

/*
 * Fills a store URL template from a string resource with the package name and starts a view intent
 * for it. If no activity can handle that URL, the same is done with the web URL template.
 */
package com.dornevik.eventapp.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.StringFormatter;

/**
 * Opens the app's page in the store app, or in the browser when no store app is installed.
 */
public class AppRater {

    public static void showMarketLink(Context context, String packageName) {
        try {
            // An ActivityNotFoundException thrown by startActivity inside open is what sends
            // control to the web fallback. An exception from the fallback call goes to the caller.
            open(context, R.string.app_rater_market_url, packageName);
        } catch (ActivityNotFoundException e) {
            open(context, R.string.app_rater_web_url, packageName);
        }
    }

    private static void open(Context context, int urlTemplate, String packageName) {
        String url = StringFormatter.fromResource(context, urlTemplate).with("packageName", packageName).toString();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity, such as the application
            // context, needs the new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

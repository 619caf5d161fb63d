/*
 * Fills the share URL string resource with the app's package name and the event id, then opens the
 * system chooser with a plain-text send intent that carries the given text.
 */
package com.dornevik.eventapp.util;

import android.app.Activity;
import android.content.Intent;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.StringFormatter;

/**
 * Shares a line of text with the link to the event app through the system chooser.
 */
public class SimpleShareWrapper {

    public static void share(Activity activity, int eventId, String text) {
        String url = StringFormatter.fromResource(activity, R.string.share_app_url)
                .with("packageName", activity.getPackageName())
                .with("eventId", Integer.toString(eventId))
                .toString();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, text);
        // The subject holds only the text, while the body adds the link after a single space.
        intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app_chooser_title)));
    }
}

/*
 * A single test starts BrowserActivity the way other screens do, through BrowserActivity.start
 * from MainActivity, and builds the browser from the intent that call produced. It checks that the
 * URL is loaded into the WebView and the title is shown on the toolbar. Back presses first step
 * through the WebView's history and only finish the activity when no history is left.
 */
package com.dornevik.eventapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.dornevik.eventapp.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.jalnedex.projectx.events.R;

public class BrowserActivityTest extends AppTestBase {

    @Test
    public void browserActivityShowsThePageAndGoesBackThroughItsHistory() throws Exception {
        MainActivity from = Robolectric.buildActivity(MainActivity.class).setup().get();
        String page = "http://127.0.0.1:8732/page/program";
        // start only records the intent on the calling activity; the browser is built from that
        // intent below.
        BrowserActivity.start(from, "Program", page, false);
        Intent intent = shadowOf(from).getNextStartedActivity();

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.shared_browser_webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals("Program", ((Toolbar) browser.findViewById(R.id.shared_toolbar)).getTitle().toString());

        // After following a link the page has history, and back walks it first.
        shadowOf(web).setCanGoBack(true);
        browser.onBackPressed();
        // A back press with history calls goBack once and does not finish the activity.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        shadowOf(web).setCanGoBack(false);
        browser.onBackPressed();
        // Once the history is empty, back finishes the browser.
        assertTrue(browser.isFinishing());
    }
}

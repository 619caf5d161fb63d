/*
 * Opens MainActivity the way a notification with a link does and checks where each address ends
 * up, using HomeScreen's screen() and started() to read the shown screen and the started intent.
 * An ordinary page loads in the shared in-app WebView, and back presses walk that page's history
 * before returning to the home tiles. A PDF address and an address under the external path are not
 * shown in the app; each one starts a VIEW intent for that address instead.
 */
package com.dornevik.eventapp.fragments;

import static com.dornevik.eventapp.homescreen.HomeScreen.screen;
import static com.dornevik.eventapp.homescreen.HomeScreen.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.homescreen.HomeScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import nl.jalnedex.projectx.events.R;

public class BrowserFragmentTest extends AppTestBase {

    @Test
    public void pagesLoadInsideAndDocumentsOpenOutside() throws Exception {
        HomeScreen.serverConfig();
        String page = "http://127.0.0.1:8732/page/heat-warning";
        MainActivity linked = open(page);
        // screen() names the browser screen together with the address it loaded.
        assertEquals("browser " + page, screen(linked));
        WebView web = linked.findViewById(R.id.shared_browser_webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // Back walks the page history first, then leaves the page.
        shadowOf(web).setCanGoBack(true);
        // While the WebView reports history, back calls goBack once and the browser stays open.
        linked.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("browser " + page, screen(linked));
        shadowOf(web).setCanGoBack(false);
        // Without history, back leaves the browser for the home tiles.
        linked.onBackPressed();
        assertEquals("HomeTilesFragment", screen(linked));

        String pdf = "http://127.0.0.1:8732/page/route.pdf";
        assertEquals("android.intent.action.VIEW " + pdf, started(open(pdf)));
        String external = "http://127.0.0.1:8732/external/timetable";
        assertEquals("android.intent.action.VIEW " + external, started(open(external)));
    }

    /** Starts the app as a notification with a link does. */
    private static MainActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_BROWSER, url);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}

/*
 * Opens a BrowserDialog on the main activity and checks that it loads the given page. It then
 * calls the dialog's WebViewClient directly with URLs. An ordinary page is left to the WebView.
 * Each of the three connect-success URLs is consumed and reported to the result listener in that
 * order. A back press then closes the dialog and is reported once as a cancel.
 */
package nl.sybelix.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import nl.sybelix.common.R;

public class BrowserDialogTest extends AppTestBase {

    @Test
    public void dialogShowsThePageAndReportsHowTheConnectEnded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String page = "http://127.0.0.1:8732/page/register";
        BrowserDialog dialog = new BrowserDialog(activity, page);
        List<Integer> results = new ArrayList<>();
        dialog.setDialogResultListener((result, value) -> results.add(result));
        dialog.show();

        WebView web = dialog.findViewById(R.id.browser_dialog_webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false means the WebView loads the page itself, and nothing is reported.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8732/page/sponsor"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8732/TwitterConnectSuccess?oauth_token=t"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8732/facebookconnectsuccess"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8732/connectsuccess"));
        // Only the result codes are collected; the listener's value argument is ignored here.
        assertEquals(List.of(BrowserDialog.TWITTER_CONNECT_SUCCESS, BrowserDialog.FACEBOOK_CONNECT_SUCCESS,
                BrowserDialog.EVENT_REGISTRATION_SUCCESS), results);

        results.clear();
        // Both events are sent because Android's Dialog handles back on key up after tracking the
        // key down.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Lets the dismissal posted by the back press run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // reported once, not again when the dialog closes
        assertEquals(List.of(BrowserDialog.EVENT_REGISTRATION_CANCELLED), results);
    }
}

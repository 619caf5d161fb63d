package nl.sybelix.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import timber.log.Timber;

/**
 * Keeps web pages inside the WebView and hands everything else to the apps that handle it: other
 * schemes (mailto:, tel:, market:, intent...), PDF files and links marked "external".
 */
public class CoreWebViewClient extends WebViewClient {

    private final Activity mActivity;

    public CoreWebViewClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        boolean web = scheme.equals("http") || scheme.equals("https");
        if (web && !url.contains("external") && !url.toLowerCase().endsWith(".pdf")) {
            return false;
        }

        Context context = mActivity != null ? mActivity : view.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (mActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.w("No app opens %s", url);
        }
        return true;
    }
}

/*
 * Dialog that shows a URL in a JavaScript-enabled WebView, sized to at least 80% of the screen,
 * with a progress bar that follows the page load. It reports outcomes through a
 * DialogResultListener. URLs containing the Twitter, Facebook or generic connect-success markers
 * are caught and turned into result codes; other URLs go to CoreWebViewClient. Dismissing the
 * dialog or pressing back reports EVENT_REGISTRATION_CANCELLED. Every one of these paths calls the
 * listener directly, so setDialogResultListener must be called before the dialog is shown.
 */
package nl.sybelix.common.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.CoreWebViewClient;
import nl.sybelix.common.R;
import nl.sybelix.common.util.ScreenUtil;

import timber.log.Timber;

public class BrowserDialog extends Dialog {
    public static final int EVENT_REGISTRATION_CANCELLED = 0;
    public static final int EVENT_REGISTRATION_SUCCESS = 1;
    public static final int FACEBOOK_CONNECT_SUCCESS = 11;
    public static final int TWITTER_CONNECT_SUCCESS = 12;

    public static final int WHATEVER_CANCELLED = 721077; // For anything that doesn't use a preset number.

    private String mUrlToLoad;
    private Context mContext;
    private BrowserDialog.DialogResultListener mListener;
    protected WebView mWebView;
    protected ProgressBar mProgressBar;

    /**
     * The Activity is kept as a Context for string resources and screen size.
     */
    public BrowserDialog(Activity context, String urlToLoad) {
        super(context);
        mUrlToLoad = urlToLoad;
        mContext = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = this.getLayoutInflater().inflate(R.layout
                .browser_dialog_fragment, null);

        AnalyticsWrapper.reportStartScreen(mContext.getString(R.string.analytics_screen_browser));

        // The screen size's x and y act as width and height; the view asks for at least 80% of
        // each.
        v.setMinimumWidth((int) (ScreenUtil.getScreenSize(mContext).x * 0.8f));
        v.setMinimumHeight((int) (ScreenUtil.getScreenSize(mContext).y * 0.8f));

        mWebView = (WebView) v.findViewById(R.id.browser_dialog_webview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.shared_progress_bar);
        mProgressBar.setMax(100);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new customWebViewClient(getOwnerActivity()));
        mWebView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {

                mProgressBar.setVisibility(View.VISIBLE);

                mProgressBar.setProgress(progress);

                // The bar hides at 99 or 100, so it disappears once loading ends; each later
                // progress event shows it again first.
                if (progress >= 99) {
                    mProgressBar.setVisibility(View.GONE);

                }
            }
        });

        Timber.d("Loading: " + mUrlToLoad);
        mWebView.loadUrl(mUrlToLoad);


        // Android requires requestWindowFeature before setContentView and throws otherwise, so
        // keep this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(v);

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Fires on every dismissal not started by the back handler below, so code that
                // dismisses the dialog after a success result still sends a cancel.
                mListener.onDialogResult(EVENT_REGISTRATION_CANCELLED, null);
            }
        });
        this.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only the release of an uncancelled back press is handled; returning true for it
                // stops the default back handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    result = true;
                    mListener.onDialogResult(EVENT_REGISTRATION_CANCELLED, null);
                    // The cancel is reported just above, not again by the dismiss listener
                    setOnDismissListener(null);
                    // cancel dismisses the dialog, and now no dismiss listener runs.
                    dialog.cancel();
                }
                return result;
            }
        });
    }

    public void setDialogResultListener(DialogResultListener listener) {
        mListener = listener;
    }

    /**
     * Matches success markers by substring on the lower-cased URL, query included. The generic
     * connectsuccess check must stay last, since it is also a substring of the two specific
     * markers.
     */
    class customWebViewClient extends CoreWebViewClient {

        public customWebViewClient(Activity activity) {
            super(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading a matched URL.
            boolean result = true;
            Timber.d("Url: " + url);

            if (url.toLowerCase().contains("twitterconnectsuccess")) {
                String token = null;
                Uri uri = Uri.parse(url);
                uri.getQueryParameter("oauth_verifier");
                uri.getQueryParameter("oauth_token");
                mListener.onDialogResult(TWITTER_CONNECT_SUCCESS, token);
            } else if (url.toLowerCase().contains("facebookconnectsuccess")) {
                mListener.onDialogResult(FACEBOOK_CONNECT_SUCCESS, null);
            } else if (url.toLowerCase().contains("connectsuccess")) {
                mListener.onDialogResult(EVENT_REGISTRATION_SUCCESS, null);
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }
    }

    /**
     * result is one of the codes above; value is the text payload, and every call made in this
     * dialog passes null.
     */
    public interface DialogResultListener {
        void onDialogResult(int result, String value);
    }

}

/*
 * Shows a URL passed through newInstance arguments in an embedded WebView with a progress bar, or
 * hands it to another app with ACTION_VIEW when the URL contains "external" or ends with "pdf".
 * onCreateView copies the arguments into fields that getActionBarTitle and getActionBarConfig
 * later report to BaseFragment's onResume. Once loading reaches 100 the page's own title replaces
 * the given one. The back key, the menu back and backPressHandled all step back through WebView
 * history while there is history to go back to.
 */
package com.dornevik.eventapp.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.interfaces.ActivityKeyListener;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.CoreWebViewClient;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;

public class BrowserFragment extends BaseFragment implements ActivityKeyListener {
    public static final String URL = "url";
    public static final String TITLE_STRING = "titleString";
    public static final String ACTION_BAR_ADD_HAMBURGER = "actionbarBurger";

    protected WebView mWebView;
    protected ProgressBar mProgressBar;

    private ActionBarFragmentListener mActionBarListener;
    private boolean _addHamburger;
    private String mTitleString;
    private String mUrlToLoad;

    /**
     * Values travel in the arguments Bundle rather than fields, and are read back in onCreateView.
     */
    public static BrowserFragment newInstance(String titleString, String url, boolean actionBarHamburger) {
        BrowserFragment f = new BrowserFragment();
        Bundle args = new Bundle();

        args.putString(TITLE_STRING, titleString);
        args.putString(URL, url);
        args.putBoolean(ACTION_BAR_ADD_HAMBURGER, actionBarHamburger);

        f.setArguments(args);

        return f;
    }

    @Override
    public Toolbar getToolbar() {
        View view = getView();
        // The toolbar exists only while the fragment has a view; before onCreateView or after the
        // view is destroyed this returns null, so BaseFragment keeps the activity's toolbar.
        return view != null ? (Toolbar)view.findViewById(R.id.shared_toolbar) : null;
    }

    @Override
    public String getActionBarTitle() {
        // Null when no title argument was given; the value is passed on to setTitle unchanged.
        if (mTitleString != null) {
            return mTitleString;
        } else {
            return null;
        }
    }

    @Override
    public int getActionBarConfig() {

        // Bit flags: with the hamburger argument true the result is 2, otherwise 0.
        int actionBarConfig = 0;

        // 2 adds the hamburger button to the action bar
        if (_addHamburger)
            actionBarConfig |= 2;

        return actionBarConfig;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((BaseActivity)getActivity()).SetKeyListener(this);
        // Same activity as BaseFragment's listener, kept separately for onCreateView and the
        // progress callback.
        mActionBarListener = (ActionBarFragmentListener)getActivity();
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.shared_browser_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getContext().getString(nl.jalnedex.core.R.string.analytics_screen_browser));

        // pakken parameters die mee gegeven zijn
        Bundle args = getArguments();

        // Without arguments the fields keep their defaults, including a null mUrlToLoad.
        if (args != null) {
            mTitleString = args.getString(TITLE_STRING);
            _addHamburger = args.getBoolean(ACTION_BAR_ADD_HAMBURGER);
            mUrlToLoad = args.getString(URL);
        }

        // An empty title is skipped; a given title shows at once, before the page reports its own.
        if (mTitleString != null && !mTitleString.isEmpty())
            mActionBarListener.setTitle(mTitleString);

        // instellen van web control
        mWebView = (WebView) v.findViewById(R.id.shared_browser_webview);
        mProgressBar = (ProgressBar) v.findViewById(nl.jalnedex.core.R.id.shared_progress_bar);
        // The maximum matches the hide threshold below, so the bar is full when it disappears; for
        // example, progress 50 draws about half a bar, and at 95 the bar goes and the WebView is
        // shown.
        mProgressBar.setMax(95);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setVerticalScrollBarEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets https pages load some http subresources; the setting exists only from API 21.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Made visible on every callback so the bar reappears when a new load starts after
                // an earlier one hid it.
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
                if (newProgress >= 95) {
                    mProgressBar.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }
                // At 100 the title set from the arguments is replaced by the loaded page's title.
                if (newProgress >= 100) {
                    mActionBarListener.setTitle(mWebView.getTitle());
                }
            }
        });
        mWebView.setWebViewClient(new CoreWebViewClient(this.getActivity()));

        //handle zoom buttons
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // Wide viewport with overview mode opens pages zoomed out to the screen width, and
        // built-in controls enable pinch zoom.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        // openen van de gwevraagde url
        if (mUrlToLoad.contains("external") || mUrlToLoad.endsWith("pdf")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrlToLoad));
            startActivity(browserIntent);
        } else {
            mWebView.loadUrl(mUrlToLoad);
        }

        // Needed for onOptionsItemSelected to receive menu items.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // Item id 1 reloads the original URL rather than the current page; the item still goes to
        // super, whose result is returned.
        if(id == 1){
            mWebView.loadUrl(mUrlToLoad);
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public Boolean onMenuBackDown() {
        // Stays null rather than false when there is no WebView history to go back through.
        Boolean result = null;

        if (mWebView!=null && mWebView.canGoBack()) {
            mWebView.goBack();
            result =true;
        }

        return result;
    }

    @Override
    public Boolean onKeyListenerDown(int keyCode, KeyEvent event) {
        Boolean result = null;

        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView!=null && mWebView.canGoBack()) {
           mWebView.goBack();
            result =true;
        }

        return result;
    }

    @Override
    public boolean backPressHandled() {
        // Same test as the key handlers, but answers with a plain boolean; false when there is no
        // WebView or no history.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else{
            return false;
        }
    }
}

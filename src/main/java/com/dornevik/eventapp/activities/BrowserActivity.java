package com.dornevik.eventapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dornevik.eventapp.fragments.BrowserFragment;

import nl.jalnedex.projectx.events.R;

/**
 * Shows one web page in a BrowserFragment, for screens that have no fragment container of their
 * own (such as the event picker).
 */
public class BrowserActivity extends BaseActivity {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_HAMBURGER = "hamburger";

    public static void start(Context context, String title, String url, boolean actionBarHamburger) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_HAMBURGER, actionBarHamburger);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            addFragment(R.id.browser_activity_container, BrowserFragment.newInstance(
                    intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_URL),
                    intent.getBooleanExtra(EXTRA_HAMBURGER, false)));
        }
    }

    @Override
    public void onBackPressed() {
        // The page history goes first; the activity closes when there is none left.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.browser_activity_container);
        if (fragment instanceof BrowserFragment && ((BrowserFragment) fragment).backPressHandled()) {
            return;
        }
        super.onBackPressed();
    }
}

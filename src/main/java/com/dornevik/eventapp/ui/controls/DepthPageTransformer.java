/*
 * Keeps one chosen child of each ViewPager page fixed on screen while its page slides in from the
 * right. On the page leaving to the left, that child moves with its page.
 */
package com.dornevik.eventapp.ui.controls;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer {
    private final int mViewId;
    public DepthPageTransformer(int viewId) {
        mViewId = viewId;
    }

    @Override
    public void transformPage(View view, float position) {
        // A page that lacks the child view is left untouched.
        View viewToTransform = view.findViewById(mViewId);
        if (viewToTransform == null)
            return;

        int pageWidth = view.getWidth();

        // Pages further than one width to the left are not changed.
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.

        } else if (position <= 0) { // [-1,0]
            viewToTransform.setTranslationX(0);

        } else if (position <= 1) { // (0,1]
            // Counteract the default slide transition
            viewToTransform.setTranslationX(pageWidth * (-position));
        }
    }
}

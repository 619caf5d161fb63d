/*
 * Shrinks the poiImage of each ViewPager page as the page moves away from the centre.
 */
package com.dornevik.eventapp.ui.controls;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import nl.jalnedex.projectx.events.R;

public class ScalePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {

        ImageView img = (ImageView) view.findViewById(R.id.poiImage);
        // Worked values: 0 gives 1, ±0.5 gives 0.5, ±1 gives 0, and 1.5 gives 0.5 again.
        float normalizedposition = Math.abs(Math.abs(position) - 1);
        img.setScaleX(normalizedposition);
        img.setScaleY(normalizedposition);
    }
}

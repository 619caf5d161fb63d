/*
 * Checks that ScalePageTransformer scales the child with id poiImage inside a page according to
 * the page's position. The expected values fit the distance between the absolute position and 1:
 * position 0.25 gives 0.75, and -1.5 gives 0.5.
 */
package com.dornevik.eventapp.ui.controls;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nl.jalnedex.projectx.events.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScalePageTransformerTest {

    @Test
    public void scalesThePoiImageByItsDistanceFromOnePage() {
        FrameLayout page = new FrameLayout(RuntimeEnvironment.getApplication());
        ImageView image = new ImageView(page.getContext());
        // The transformer finds the image by this id, so the plain FrameLayout only needs a child
        // carrying it.
        image.setId(R.id.poiImage);
        page.addView(image);

        new ScalePageTransformer().transformPage(page, 0.25f);
        assertEquals(0.75f, image.getScaleX(), 1e-6);

        // A new transformer is used, so no state from the first call carries over.
        new ScalePageTransformer().transformPage(page, -1.5f);
        assertEquals(0.5f, image.getScaleY(), 1e-6);
    }
}

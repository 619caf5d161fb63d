/*
 * Replaces an ImageView's drawable with a two-layer transition that cross-fades from the current
 * drawable to the next one.
 */
package nl.sybelix.common.ui.animations;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

public class TransitionAnimation {

    public static void setAnimationChange(ImageView imageView, Drawable current, Drawable next) {

        final TransitionDrawable transitionDrawable =
                new TransitionDrawable(new Drawable[]{
                        current,
                        next});
        // Cross-fade makes the first layer fade out while the second fades in.
        transitionDrawable.setCrossFadeEnabled(true);
        imageView.setImageDrawable(transitionDrawable);
        // The transition must be set on the view before it starts, and it runs for the framework's
        // medium animation time in milliseconds.
        transitionDrawable.startTransition(imageView.getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }
}

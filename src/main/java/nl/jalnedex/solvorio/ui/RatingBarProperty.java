/*
 * Presents a RatingBar as a Float property. The getter reads the rating and registers the reader
 * with the Trackable. The change listener fires that Trackable on every rating change. The setter
 * writes only when the value differs.
 */
package nl.jalnedex.solvorio.ui;

import android.widget.RatingBar;

import com.solvorio.trackable.Trackable;
import com.solvorio.utils.Action;
import com.solvorio.utils.Function;
import com.solvorio.utils.Property;

import java.lang.ref.WeakReference;

/**
 * The rating of a RatingBar as a Float. A change by the user tells the trackers, so a two-way
 * binding writes it back.
 */
public class RatingBarProperty extends Property<Float> {
    private final Trackable notifier = new Trackable();
    /**
     * Weak, so the property does not keep the view alive; isAlive turns false once the view is
     * collected.
     */
    private final WeakReference<RatingBar> weakTarget;

    public RatingBarProperty(RatingBar target) {
        weakTarget = new WeakReference<>(target);
        this.propertyType = Float.class;

        target.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser is ignored, so changes made in code notify trackers as well.
                notifier.updateTrackers();
            }
        });

        this.getter = new Function<Float>() {
            @Override
            public Float evaluate() {
                RatingBar target = weakTarget.get();
                notifier.track();
                // track() runs before the null check, so the dependency is recorded even after the
                // view is gone, and the getter then yields null.
                return target == null ? null : target.getRating();
            }
        };

        this.setter = new Action<Float>() {
            @Override
            public void invoke(Float parameter) {
                RatingBar target = weakTarget.get();
                // Null is written as 0, and the equality check skips setRating when the bar
                // already shows that value.
                float rating = parameter == null ? 0f : parameter;
                if (target != null && target.getRating() != rating)
                    target.setRating(rating);
            }
        };
    }

    @Override
    public boolean isAlive() {
        return weakTarget.get() != null;
    }
}

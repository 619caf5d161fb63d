/*
 * Exposes a NumberPicker's value as a Float property. Reads go through the getter, which registers
 * with the notifier, and the picker's change listener calls updateTrackers on that same notifier,
 * so readers hear about changes. The picker is reached only through a weak reference. Once it is
 * gone, reads fall back to the last value seen.
 */
package com.dornevik.eventapp.ui.propertyBinders;

import android.widget.RatingBar;

import com.solvorio.trackable.Trackable;
import com.solvorio.utils.Action;
import com.solvorio.utils.Function;
import com.solvorio.utils.ObjectUtilities;
import com.solvorio.utils.Property;

import java.lang.ref.WeakReference;

import nl.sybelix.common.ui.NumberPicker;

/**
 * Solvorio property that exposes a NumberPicker's value as a Float. It holds the picker weakly, so
 * the binding does not keep the view alive.
 */
public class NumberPickerValueProperty extends Property<Float> {
    private Trackable notifier = new Trackable();
    private Float lastValue = null;

    public NumberPickerValueProperty(NumberPicker target)
    {
        // Both the getter and the setter look up the picker through this weak reference on every
        // call. Neither of them holds the view directly.
        final WeakReference<NumberPicker> weakTarget = new WeakReference<>(target);

        this.propertyType = Float.class;

        // Fires on every value change, including ones made by the setter below, so trackers are
        // told about programmatic writes too.
        target.setOnValueChangedListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                notifier.updateTrackers();
            }
        });

        this.getter = new Function<Float>() {
            @Override
            public Float evaluate() {
                NumberPicker target = weakTarget.get();
                if(target != null) {
                    // The read is only tracked while the picker exists. After it has been
                    // collected, reads register nothing.
                    notifier.track();
                    lastValue = target.getValue();
                }

                // Returns null if the picker was collected before the first successful read.
                return lastValue;
            }
        };

        this.setter = new Action<Float>() {
            @Override
            public void invoke(Float parameter) {
                NumberPicker target = weakTarget.get();
                // Skips the write when the value is unchanged, so setting the same value twice
                // does not fire the change listener a second time.
                if(target != null && !ObjectUtilities.equals(parameter, target.getValue())) {
                    target.setValue(parameter);
                    lastValue = parameter;
                }
            }
        };
    }
}

/*
 * Exposes a compound button's checked state as a bindable Boolean property. The button is held
 * weakly, and a private Trackable is notified whenever the checked state changes.
 */
package com.solvorio.ui;

import android.widget.CompoundButton;

import com.solvorio.trackable.Trackable;
import com.solvorio.utils.Action;
import com.solvorio.utils.Function;
import com.solvorio.utils.Property;

import java.lang.ref.WeakReference;

/**
 * The checked state of a check box, switch or toggle. A click tells the trackers, so a two-way
 * binding writes it back.
 */
public class CompoundButtonCheckedProperty extends Property<Boolean> {
    private final Trackable notifier = new Trackable();
    private final WeakReference<CompoundButton> weakTarget;

    public CompoundButtonCheckedProperty(CompoundButton target) {
        weakTarget = new WeakReference<>(target);
        this.propertyType = Boolean.class;

        // A CompoundButton keeps a single checked-change listener, so this call replaces any
        // listener set on the button before.
        target.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifier.updateTrackers();
            }
        });

        this.getter = new Function<Boolean>() {
            @Override
            public Boolean evaluate() {
                CompoundButton target = weakTarget.get();
                notifier.track();
                return target == null ? null : target.isChecked();
            }
        };

        this.setter = new Action<Boolean>() {
            @Override
            public void invoke(Boolean parameter) {
                CompoundButton target = weakTarget.get();
                // A null value counts as unchecked, and the button is written only when its state
                // differs from the requested one.
                boolean checked = parameter != null && parameter;
                if (target != null && target.isChecked() != checked)
                    target.setChecked(checked);
            }
        };
    }

    @Override
    public boolean isAlive() {
        // Once the button has been collected, the binder sees the property as dead and releases
        // the binding's trackers on the next source change.
        return weakTarget.get() != null;
    }
}

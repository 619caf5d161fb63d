package com.solvorio.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.solvorio.trackable.Trackable;
import com.solvorio.utils.Action;
import com.solvorio.utils.Function;
import com.solvorio.utils.ObjectUtilities;
import com.solvorio.utils.Property;

import java.lang.ref.WeakReference;

/**
 * The text of an EditText as a String. Typing tells the trackers, so a two-way binding writes it
 * back. The field is held weakly, so the binding does not keep it alive.
 */
public class EditTextTextProperty extends Property<String> {
    private final Trackable notifier = new Trackable();
    private final WeakReference<EditText> weakTarget;

    public EditTextTextProperty(EditText target) {
        weakTarget = new WeakReference<>(target);
        this.propertyType = String.class;

        target.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                notifier.updateTrackers();
            }
        });

        this.getter = new Function<String>() {
            @Override
            public String evaluate() {
                EditText target = weakTarget.get();
                notifier.track();
                return target == null ? null : target.getText().toString();
            }
        };

        this.setter = new Action<String>() {
            @Override
            public void invoke(String parameter) {
                EditText target = weakTarget.get();
                // Equal text is not set again, so the cursor stays where the user left it.
                if (target != null && !ObjectUtilities.equals(parameter == null ? "" : parameter, target.getText().toString()))
                    target.setText(parameter);
            }
        };
    }

    @Override
    public boolean isAlive() {
        return weakTarget.get() != null;
    }
}

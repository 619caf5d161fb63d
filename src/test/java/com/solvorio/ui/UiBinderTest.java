/*
 * Tests Solvorio's binding in both directions: UiBinder links model properties to views, and
 * CommandBinder links a button click to a Command. The first test binds by property object and by
 * view id plus a property name through a converter. The second records the order in which the
 * command and its listener run.
 */
package com.solvorio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvorio.BindingMode;
import com.solvorio.trackable.TrackableInt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.jalnedex.core.viewmodels.ActivitySaveDataViewModel;
import nl.jalnedex.solvorio.commands.Command;
import nl.jalnedex.solvorio.commands.CommandBinder;
import nl.jalnedex.solvorio.commands.CommandListener;
import nl.jalnedex.solvorio.converters.IntToVisibilityConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UiBinderTest {

    /**
     * Minimal model whose State property is held in a TrackableInt, so the binder is told when it
     * changes.
     */
    public static class StateModel {
        private final TrackableInt mState = new TrackableInt();

        public int getState() {
            return mState.get();
        }

        public void setState(int value) {
            mState.set(value);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void boundFieldsShowOnTheirViewsAndEditsComeBack() {
        ActivitySaveDataViewModel model = new ActivitySaveDataViewModel();
        EditText comments = new EditText(context);
        // In TWO_WAY mode, model changes reach the EditText, and text typed into it is written
        // back to the model.
        UiBinder.bind(new EditTextTextProperty(comments), model, "Comments", BindingMode.TWO_WAY);

        model.setComments("Windy");
        assertEquals("Windy", comments.getText().toString());
        comments.setText("Windy but fast");
        assertEquals("Windy but fast", model.getComments());

        // By view id and property name, one way, through a converter
        StateModel state = new StateModel();
        FrameLayout root = new FrameLayout(context);
        TextView panel = new TextView(context);
        panel.setId(View.generateViewId());
        root.addView(panel);
        // Binds by view id searched under root, one way, from State to Visibility through
        // IntToVisibilityConverter built with 2.
        UiBinder.bind(root, panel.getId(), "Visibility", state, "State", new IntToVisibilityConverter(2));

        // With the state still at its initial value, the converter yields GONE; after setState(2)
        // it yields VISIBLE.
        assertEquals(View.GONE, panel.getVisibility());
        state.setState(2);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void commandRunsOnClickAndTellsItsListenersBeforeAndAfter() {
        final List<String> calls = new ArrayList<>();
        // A one-element array so the anonymous listener can read a flag the test changes later.
        final boolean[] allow = {true};
        Command command = new Command() {
            @Override
            public boolean Invoke(View context, Object... parameters) {
                calls.add("invoke");
                return true;
            }
        };
        command.addCommandListener(new CommandListener() {
            @Override
            public boolean onBeforeInvoke() {
                calls.add("before");
                return allow[0];
            }

            @Override
            public void onAfterInvoke() {
                calls.add("after");
            }
        });
        Button button = new Button(context);
        // After binding, a click on the button runs the command, with its listeners called around
        // it.
        CommandBinder.bind(button, command);

        button.performClick();
        assertEquals(Arrays.asList("before", "invoke", "after"), calls);

        // A listener that says no stops the command
        calls.clear();
        allow[0] = false;
        // When onBeforeInvoke returns false, execute returns false, and neither Invoke nor
        // onAfterInvoke is called.
        assertFalse(command.execute(button));
        assertEquals(Arrays.asList("before"), calls);
    }
}

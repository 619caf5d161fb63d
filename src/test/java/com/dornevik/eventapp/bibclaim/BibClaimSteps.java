package com.dornevik.eventapp.bibclaim;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.dornevik.eventapp.AppTestBase;

import nl.jalnedex.projectx.events.R;

/** Test-side steps of the bib claim wizard, done on its real views. */
public final class BibClaimSteps {
    private BibClaimSteps() {
    }

    /** Types the bib and picks the birth date on the first step, then taps next. */
    public static void enterBibAndBirthDate(BibClaimActivity wizard, String bib, int year, int month, int day) throws Exception {
        AppTestBase.waitFor(() -> wizard.findViewById(R.id.race_onboarding_bib_number_input) != null);
        ((EditText) wizard.findViewById(R.id.race_onboarding_bib_number_input)).setText(bib);
        wizard.findViewById(R.id.race_onboarding_dob_input).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerFragment picker = (DatePickerFragment) wizard.getSupportFragmentManager().findFragmentByTag("Fdsa");
        View wheels = picker.getDialog().findViewById(R.id.year_picker).getRootView();
        turn(wheels.findViewById(R.id.year_picker), year);
        turn(wheels.findViewById(R.id.month_picker), month);
        turn(wheels.findViewById(R.id.day_picker), day);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.race_onboarding_bib_next_button).performClick();
    }

    /** Turns a wheel as a swipe would: the value changes and the wheel's listener hears it. */
    static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        wheel.setValue(value);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
    }
}

/*
 * A dialog with day, month and year NumberPickers that all edit one selectedDate and hand it to a
 * listener when OK is pressed. Every picker change rebuilds selectedDate. Month and year changes
 * also rebuild the day picker, so its range matches the days in the new month. Years run from 1900
 * to the current year, and Cancel closes the dialog without calling the listener.
 */
package com.dornevik.eventapp.bibclaim;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;

import nl.jalnedex.projectx.events.R;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class DatePickerFragment extends DialogFragment {

    /**
     * Fallback date of 1 January 1980, overwritten by newInstance.
     */
    private LocalDate selectedDate = new LocalDate().withMonthOfYear(1).withDayOfMonth(1).withYear(1980);

    private static final int START_YEAR = 1900;

    private View datePickerView;

    public interface DatePickerListener {
        void onDateSelected(LocalDate date);
    }

    private DatePickerListener mListener;

    /**
     * The caller's date and listener are stored in fields, not in the arguments bundle.
     */
    public static DatePickerFragment newInstance(LocalDate dateOfBirth, DatePickerListener listener) {

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setDate(dateOfBirth);
        fragment.setListener(listener);
        return fragment;
    }

    private void setDate(LocalDate dateOfBirth) {
        this.selectedDate = dateOfBirth;
    }

    public void setListener(DatePickerListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The picker view must exist before the builder is given it.
        setupUI();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_Animated_theme);

        builder.setView(datePickerView)

                .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                    // With no listener set, OK only closes the dialog.
                    if (mListener != null) {
                        mListener.onDateSelected(selectedDate);
                    }
                    dismiss();
                })
                .setNegativeButton(nl.sybelix.common.R.string.cancel, (dialog, whichButton) -> {
                    dismiss();
                });

        return builder.create();
    }

    private void setupUI() {

        datePickerView = getActivity().getLayoutInflater().inflate(R.layout.fragment_date_picker, null);

        setPickerDataSource(datePickerView);
    }

    private void setPickerDataSource(View datePickerView) {

        // The day picker is first set from the starting date; the month and year listeners call
        // setDayPicker again after each change.
        setDayPicker();

        NumberPicker monthPicker = (NumberPicker) datePickerView.findViewById(R.id.month_picker);
        monthPicker.setDisplayedValues(new DateFormatSymbols().getShortMonths());
        configurePicker(monthPicker, 1, 12, selectedDate.monthOfYear().get(), (picker, oldVal, newVal) -> {
            int oldDayValue = selectedDate.getDayOfMonth();
            // Number of days in the chosen month of the selected year, e.g. 30 for April.
            int newDayValue = new LocalDate().withYear(selectedDate.getYear()).withMonthOfYear(newVal).dayOfMonth().getMaximumValue();
            // If the old day does not exist in the new month it is clamped to that month's last
            // day, e.g. 31 March becomes 30 April; otherwise the day is kept.
            selectedDate = oldDayValue >= newDayValue ? new LocalDate().withYear(selectedDate.getYear()).withMonthOfYear(newVal).withDayOfMonth(newDayValue) : new LocalDate().withYear(selectedDate.getYear()).withMonthOfYear(newVal).withDayOfMonth(oldDayValue);
            setDayPicker();
        });

        final NumberPicker yearPicker = (NumberPicker) datePickerView.findViewById(R.id.year_picker);
        configurePicker(yearPicker, START_YEAR, DateTime.now().getYear(), selectedDate.getYear(), (picker, oldVal, newVal) -> {
            // Clamp the day so that e.g. 29 February stays valid in a non-leap year
            int maxDayValue = new LocalDate().withYear(newVal).withMonthOfYear(selectedDate.getMonthOfYear()).dayOfMonth().getMaximumValue();
            selectedDate = new LocalDate().withYear(newVal).withMonthOfYear(selectedDate.getMonthOfYear()).withDayOfMonth(Math.min(selectedDate.getDayOfMonth(), maxDayValue));
            setDayPicker();
            monthPicker.setWrapSelectorWheel(false);
            monthPicker.requestLayout();
        });
    }

    /**
     * The range follows selectedDate's month, so February 2001 gives 1 to 28 and February 2000
     * gives 1 to 29.
     */
    private void setDayPicker() {
        NumberPicker dayPicker = (NumberPicker) datePickerView.findViewById(R.id.day_picker);
        configurePicker(dayPicker, selectedDate.dayOfMonth().getMinimumValue(), selectedDate.dayOfMonth().getMaximumValue(), selectedDate.getDayOfMonth(), (numberPicker, oldVal, newVal) -> {
            // Only the day changes; the year and month are carried over.
            selectedDate = new LocalDate().withYear(selectedDate.getYear()).withMonthOfYear(selectedDate.getMonthOfYear()).withDayOfMonth(newVal);
        });
    }

    /**
     * Min and max are set before the value so the value falls inside the range. Wrap is off, so
     * scrolling stops at the ends. Blocking descendant focus stops the number from being edited by
     * typing.
     */
    private void configurePicker(NumberPicker picker, int minVal, int maxVal, int currentVal, NumberPicker.OnValueChangeListener onValueChangeListener) {
        picker.setMinValue(minVal);
        picker.setMaxValue(maxVal);
        picker.setValue(currentVal);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(onValueChangeListener);
    }
}

/*
 * newInstance puts the starting seconds in the arguments and the watcher in a field. When the
 * dialog is created, onCreateDialog finds a watcher if the field is empty, builds a new
 * TimeWithSecondsPicker set to those seconds and wraps it in an AlertDialog. Pressing OK reads the
 * picker's Calendar and passes its hours, minutes and seconds to the watcher.
 */
package nl.sybelix.common.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.Calendar;

import nl.sybelix.common.R;

/**
 * A dialog with a TimeWithSecondsPicker that opens at a duration in seconds. OK tells the watcher
 * the chosen hours, minutes and seconds (the picker keeps them for getTimePicker()); cancel
 * changes nothing.
 */
public class TimePickerWithSecondsDialog extends DialogFragment {

    private static final String ARG_SECONDS = "seconds";

    private TimeWithSecondsPicker.TimeWatcher mWatcher;
    private TimeWithSecondsPicker mTimePicker;

    public static TimePickerWithSecondsDialog newInstance(TimeWithSecondsPicker.TimeWatcher watcher, int seconds) {
        TimePickerWithSecondsDialog dialog = new TimePickerWithSecondsDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_SECONDS, seconds);
        dialog.setArguments(args);
        // The watcher lives only in this field, not in the arguments, so a recreated fragment
        // starts without one and onCreateDialog looks it up.
        dialog.mWatcher = watcher;
        return dialog;
    }

    public TimeWithSecondsPicker getTimePicker() {
        return mTimePicker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Tries the target fragment first, then the parent fragment, then the activity, and takes
        // the first one that implements TimeWatcher; if none does, OK only closes the dialog.
        if (mWatcher == null) {
            if (getTargetFragment() instanceof TimeWithSecondsPicker.TimeWatcher) {
                mWatcher = (TimeWithSecondsPicker.TimeWatcher) getTargetFragment();
            } else if (getParentFragment() instanceof TimeWithSecondsPicker.TimeWatcher) {
                mWatcher = (TimeWithSecondsPicker.TimeWatcher) getParentFragment();
            } else if (getActivity() instanceof TimeWithSecondsPicker.TimeWatcher) {
                mWatcher = (TimeWithSecondsPicker.TimeWatcher) getActivity();
            }
        }
        // A new picker is made every time the dialog is built, and it replaces the one returned by
        // getTimePicker.
        mTimePicker = new TimeWithSecondsPicker(getActivity(), null);
        // Without arguments the picker opens at 0 seconds.
        mTimePicker.setDuurInSecondes(getArguments() == null ? 0 : getArguments().getInt(ARG_SECONDS));
        return new AlertDialog.Builder(getActivity())
                .setView(mTimePicker)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mWatcher != null) {
                            Calendar time = mTimePicker.getCalendar();
                            // HOUR_OF_DAY is read, so hours come as 0 to 23 rather than a 12-hour
                            // value.
                            mWatcher.onTimeChanged(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}

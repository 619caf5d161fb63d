package nl.sybelix.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Three wheels for hours (0-23), minutes and seconds, for a time of day or a duration.
 */
public class TimeWithSecondsPicker extends LinearLayout {

    /**
     * Told the chosen hours, minutes and seconds.
     */
    public interface TimeWatcher {
        void onTimeChanged(int hour, int minute, int second);
    }

    private final NumberPicker mHours;
    private final NumberPicker mMinutes;
    private final NumberPicker mSeconds;

    public TimeWithSecondsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mHours = addWheel(context, 23, false);
        mMinutes = addWheel(context, 59, true);
        mSeconds = addWheel(context, 59, true);
    }

    private NumberPicker addWheel(Context context, int max, boolean separatorBefore) {
        if (separatorBefore) {
            TextView separator = new TextView(context);
            separator.setText(":");
            addView(separator);
        }
        NumberPicker wheel = new NumberPicker(context);
        wheel.setMinValue(0);
        wheel.setMaxValue(max);
        wheel.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.US, "%02d", value);
            }
        });
        addView(wheel);
        return wheel;
    }

    /**
     * Shows the hour of day, minute and second of the calendar; the date is ignored.
     */
    public void setCalender(Calendar calendar) {
        mHours.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        mMinutes.setValue(calendar.get(Calendar.MINUTE));
        mSeconds.setValue(calendar.get(Calendar.SECOND));
    }

    /**
     * Today at the chosen time, with 0 milliseconds.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, mHours.getValue());
        calendar.set(Calendar.MINUTE, mMinutes.getValue());
        calendar.set(Calendar.SECOND, mSeconds.getValue());
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * The chosen time as a duration in seconds, e.g. 1:02:05 gives 3725.
     */
    public int getDuurInSecondes() {
        return mHours.getValue() * 3600 + mMinutes.getValue() * 60 + mSeconds.getValue();
    }

    /**
     * Shows a duration, limited to 0 .. 23:59:59.
     */
    void setDuurInSecondes(int seconds) {
        int clamped = Math.max(0, Math.min(seconds, 23 * 3600 + 59 * 60 + 59));
        mHours.setValue(clamped / 3600);
        mMinutes.setValue((clamped / 60) % 60);
        mSeconds.setValue(clamped % 60);
    }
}

package nl.sybelix.common.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nl.sybelix.common.R;

/**
 * Date helpers. Days are calendar days in the device's time zone.
 */
public class DateUtil {

    private static final long MINUTE_IN_MS = 60 * 1000L;
    private static final long HOUR_IN_MS = 60 * MINUTE_IN_MS;
    private static final long DAY_IN_MS = 24 * HOUR_IN_MS;

    public static Date addDaysToDate(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Whole hours from 'from' to 'to', truncated; negative when 'to' is earlier.
     */
    public static long getDateDiffInHours(Date from, Date to) {
        return (to.getTime() - from.getTime()) / HOUR_IN_MS;
    }

    /**
     * Whole minutes from 'from' to 'to', truncated; negative when 'to' is earlier.
     */
    public static long getDateDiffInMinutes(Date from, Date to) {
        return (to.getTime() - from.getTime()) / MINUTE_IN_MS;
    }

    /**
     * The time from 'from' to 'to' as {days, remaining hours}, both truncated, e.g. 2 days and 5.5
     * hours gives {2, 5}. Both are negative (or 0) when 'to' is earlier.
     */
    public static long[] calculateDiffInDaysAndHours(Date from, Date to) {
        long diff = to.getTime() - from.getTime();
        return new long[]{diff / DAY_IN_MS, (diff % DAY_IN_MS) / HOUR_IN_MS};
    }

    /**
     * Splits a number of seconds into {hours, minutes, seconds}, e.g. 3725 gives {1, 2, 5}.
     */
    public static int[] timeConversion(int totalSeconds) {
        return new int[]{totalSeconds / 3600, (totalSeconds / 60) % 60, totalSeconds % 60};
    }

    public static boolean areDatesOnSameDay(Date first, Date second) {
        return startOfDay(first).getTimeInMillis() == startOfDay(second).getTimeInMillis();
    }

    /**
     * True for tomorrow and later.
     */
    public static boolean isDayAfterToday(Date date) {
        return startOfDay(date).after(startOfDay(new Date()));
    }

    /**
     * True for yesterday and earlier.
     */
    public static boolean isDayBeforeToday(Date date) {
        return startOfDay(date).before(startOfDay(new Date()));
    }

    /**
     * The date in the long form of the locale, e.g. "April 9, 2017" or "9 april 2017".
     */
    public static String formatSimpleDate(Date date, Locale locale) {
        return DateFormat.getDateInstance(DateFormat.LONG, locale).format(date);
    }

    /**
     * Local date and time that sort in order and are safe in file names, e.g. "20170409_083000".
     */
    public static String formatSimpleDateWithTimeForAndroidFileName(Date date, Locale locale) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", locale).format(date);
    }

    /**
     * Hours, minutes and seconds as the device shows time: 24-hour or with AM/PM.
     */
    public static DateFormat getDeviceTimeFormat(Context context) {
        return new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "h:mm:ss a");
    }

    /**
     * Hours and minutes as the device shows time: 24-hour or with AM/PM.
     */
    public static DateFormat getDeviceTimeFormatHoursMinutes(Context context) {
        return new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a");
    }

    /**
     * A short duration text: hours and minutes from one hour on ("1 h 5 min"), minutes and seconds
     * below it ("2 min 30 s", "45 s"). Parts that are 0 are left out; 0 seconds gives "0 s".
     */
    public static String remainingTimeString(Context context, int seconds) {
        int[] time = timeConversion(Math.abs(seconds));
        StringBuilder text = new StringBuilder();
        if (time[0] > 0) {
            text.append(context.getString(R.string.common_duration_hours, time[0]));
        }
        if (time[1] > 0) {
            append(text, context.getString(R.string.common_duration_minutes, time[1]));
        }
        if (time[0] == 0 && (time[2] > 0 || text.length() == 0)) {
            append(text, context.getString(R.string.common_duration_seconds, time[2]));
        }
        return text.toString();
    }

    private static void append(StringBuilder text, String part) {
        if (text.length() > 0) {
            text.append(' ');
        }
        text.append(part);
    }

    public static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}

/*
 * Formats a duration in seconds as clock text: mm:ss when there are no whole hours, or HH:mm:ss
 * when there are hours or forceHours is set. Each overload splits the value into hours, minutes
 * and seconds, loads them into a Calendar on a fixed day, and formats that with SimpleDateFormat.
 * Because HH wraps at 24, whole days are lost, e.g. 90000 s rolls over to the next day and prints
 * 01:00:00.
 */
package nl.sybelix.common.converters;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SecondsToDisplay {

    public static String secondesToDisplay(long seconds, boolean forceHours) {
        long minutes = seconds / 60;
        long hours = minutes / 60;
        minutes = minutes % 60;
        seconds = seconds % 60;

        Calendar c = Calendar.getInstance();
        // Month 0 is January; the date is fixed so that only the time fields reach the formatter.
        c.set(2000, 0, 1, (int) hours, (int) minutes, (int) seconds);

        Date mTime = c.getTime();
        SimpleDateFormat formatter;

        // Example: 3725 s splits into 1 h, 2 min and 5 s and prints 01:02:05, while 125 s prints
        // 02:05.
        if (!forceHours && hours <= 0) {
            formatter = new SimpleDateFormat("mm:ss");
        } else {
            formatter = new SimpleDateFormat("HH:mm:ss");
        }

        return formatter.format(mTime);
    }

    public static String secondesToDisplay(BigDecimal totalSeconds, boolean forceHours) {
        BigDecimal seconds = totalSeconds;
        // Both divisions keep two decimals rounded down, so 3725 gives minutes 62.08 and hours
        // 1.03; intValue later truncates them to 62 and 1.
        BigDecimal minutes = seconds.divide(BigDecimal.valueOf(60), 2, RoundingMode.DOWN);
        BigDecimal hours = minutes.divide(BigDecimal.valueOf(60), 2, RoundingMode.DOWN);

        minutes = minutes.remainder(BigDecimal.valueOf(60));
        // Remainders keep the fractions and intValue drops them, so 65.7 s becomes minutes 1 and
        // seconds 5 and prints 01:05.
        seconds = seconds.remainder(BigDecimal.valueOf(60));
        // Fractional part of the input; not used in the output
        totalSeconds.subtract(totalSeconds.setScale(0, RoundingMode.FLOOR)).movePointRight(totalSeconds.scale());

        Calendar c = Calendar.getInstance();
        c.set(2000, 0, 1, hours.intValue(), minutes.intValue(), seconds.intValue());

        Date mTime = c.getTime();
        SimpleDateFormat formatter;

        // Hours below one truncate to 0 here, e.g. 3000 s has hours 0.83 and uses mm:ss.
        if (!forceHours && hours.intValue() <= 0) {
            formatter = new SimpleDateFormat("mm:ss");
        } else {
            formatter = new SimpleDateFormat("HH:mm:ss");
        }

        return formatter.format(mTime);
    }
}

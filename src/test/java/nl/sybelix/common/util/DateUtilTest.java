/*
 * Runs DateUtil under Robolectric with a plain Application. The default TimeZone is set to
 * Amsterdam for each test and restored afterwards, so daylight-saving changes and local midnights
 * are fixed. Dates are built through Calendar in that zone. The tests cover adding calendar days,
 * hour and minute differences, splitting a span into days and hours, same-day and today checks,
 * time formats that follow the system 12/24 setting, and remaining-time text.
 */
package nl.sybelix.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateUtilTest {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    private TimeZone mZone;

    @Before
    public void deviceInAmsterdam() {
        mZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first drops the current time's seconds and milliseconds so built dates are
        // exact; the month argument is 1-based and shifted to Calendar's 0-based month.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }

    /** Today (0), tomorrow (1) or yesterday (-1) at the given local time. */
    private static Date day(int offset, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // The lenient Calendar rolls an out-of-range day into the next or previous month, so
        // offsets work on the first and last day of a month.
        return at(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH) + offset, hour, minute);
    }

    @Test
    public void addsCalendarDaysAndCountsWholeHoursAndMinutesTowardZero() {
        // summer time starts in the night to Sunday 26 March 2017: that day has 23 hours
        Date saturday = at(2017, 3, 25, 10, 0);
        // Adding a calendar day keeps the clock at 10:00 even though only 23 hours pass.
        Date sunday = DateUtil.addDaysToDate(saturday, 1);
        assertEquals(at(2017, 3, 26, 10, 0), sunday);
        assertEquals(23, DateUtil.getDateDiffInHours(saturday, sunday));

        // The difference is 90 min 59 s, which gives 1 whole hour and 90 whole minutes; reversed,
        // it gives -1 and -90, not -2 and -91, so rounding goes toward zero.
        Date later = new Date(saturday.getTime() + 90 * MINUTE + 59 * 1000);
        assertEquals(1, DateUtil.getDateDiffInHours(saturday, later));
        assertEquals(-1, DateUtil.getDateDiffInHours(later, saturday));
        assertEquals(90, DateUtil.getDateDiffInMinutes(saturday, later));
        assertEquals(-90, DateUtil.getDateDiffInMinutes(later, saturday));
    }

    @Test
    public void splitsDurations() {
        Date from = at(2017, 4, 9, 8, 0);
        Date to = new Date(from.getTime() + 2 * 24 * HOUR + 5 * HOUR + 30 * MINUTE);
        // The span is 2 days 5 h 30 min: the 30 minutes are dropped and both parts take the sign
        // of the span.
        assertArrayEquals(new long[]{2, 5}, DateUtil.calculateDiffInDaysAndHours(from, to));
        assertArrayEquals(new long[]{-2, -5}, DateUtil.calculateDiffInDaysAndHours(to, from));

        // 3725 s is 1 h 2 min 5 s, returned as hours, minutes and seconds.
        assertArrayEquals(new int[]{1, 2, 5}, DateUtil.timeConversion(3725));
    }

    @Test
    public void comparesCalendarDays() {
        assertTrue(DateUtil.areDatesOnSameDay(at(2017, 4, 9, 0, 0), at(2017, 4, 9, 23, 59)));
        // Only two minutes apart, but across midnight, so not the same day.
        assertFalse(DateUtil.areDatesOnSameDay(at(2017, 4, 9, 23, 59), at(2017, 4, 10, 0, 1)));

        // These compare calendar days, not instants: 23:59 today is not after today, yet 00:00
        // tomorrow is; the same holds for before today.
        assertFalse(DateUtil.isDayAfterToday(day(0, 23, 59)));
        assertTrue(DateUtil.isDayAfterToday(day(1, 0, 0)));
        assertFalse(DateUtil.isDayBeforeToday(day(0, 0, 0)));
        assertTrue(DateUtil.isDayBeforeToday(day(-1, 23, 59)));
    }

    @Test
    public void timeFormatsFollowTheDeviceClockSetting() {
        Context context = RuntimeEnvironment.getApplication();
        Date evening = at(2017, 4, 9, 20, 30);

        // With "24" the format is HH:mm:ss; with "12" the hour has no leading zero and AM/PM is
        // added.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("20:30:00", DateUtil.getDeviceTimeFormat(context).format(evening));
        assertEquals("20:30", DateUtil.getDeviceTimeFormatHoursMinutes(context).format(evening));

        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals("8:30:00 PM", DateUtil.getDeviceTimeFormat(context).format(evening));
        assertEquals("8:30 PM", DateUtil.getDeviceTimeFormatHoursMinutes(context).format(evening));
    }

    @Test
    public void remainingTimeShowsOnlyTheTwoLargestPartsThatAreNotZero() {
        Context context = RuntimeEnvironment.getApplication();
        // 3905 s is 1 h 5 min 5 s, and only the two largest parts are shown; 3600 s has zero
        // minutes, so it shows only "1 h".
        assertEquals("1 h 5 min", DateUtil.remainingTimeString(context, 3905));
        assertEquals("1 h", DateUtil.remainingTimeString(context, 3600));
        // A negative count is shown by its size: -150 gives 2 min 30 s.
        assertEquals("2 min 30 s", DateUtil.remainingTimeString(context, -150));
        assertEquals("2 min", DateUtil.remainingTimeString(context, 120));
        // Zero still shows one part.
        assertEquals("0 s", DateUtil.remainingTimeString(context, 0));
    }
}

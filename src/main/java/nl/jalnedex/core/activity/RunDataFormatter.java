/*
 * Formats run distances, speeds, paces and durations as display strings, following the user's unit
 * and pace settings held by the application set through init. Distances and speeds go through
 * DecimalFormat with the device's default locale symbols, so the decimal separator follows the
 * locale. Durations are built by loading hours, minutes and seconds into a Calendar and printing
 * it with SimpleDateFormat. Methods that read settings or string resources dereference the static
 * application, so init must run before them.
 */
package nl.jalnedex.core.activity;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.util.MathUtils;

public class RunDataFormatter {

	/**
	 * Shared by all static methods; stays null until init is called.
	 */
	private static BaseApplication mApp;

	public static void init(BaseApplication app) {
		mApp = app;
	}


	public static String getDistanceInKmFormatted(float distanceInMeter, boolean includeUnit) {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// "#.##" keeps at most two decimals and drops trailing zeros, so 5230 m prints as "5.23"
		// and 5000 m as "5".
		DecimalFormat df = new DecimalFormat("#.##", dfs);
		return "" + df.format((distanceInMeter / 1000F)) + (includeUnit ? " " + mApp.getString(R.string.kilometers_short) : "");
	}

	public static String getFormattedDistance(float distanceInMeter, boolean includeUnit) {

		String output;
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();

		DecimalFormat df = new DecimalFormat("#.##", dfs);
		if (mApp.getSettings().speedUnitIsMetric()) {
			// Kilometres are shown only for activity 2 or application variant 201; every other
			// metric case falls through to whole metres.
			if (mApp.getSettings().getActiviteit() == 2 || mApp.getApplicationVariant() == 201) {
				output = "" + df.format((distanceInMeter / 1000F)) + (includeUnit ? " " + mApp.getString(R.string.kilometers_short)
						: "");
			} else {
				// Whole metres with grouping, so 1234.6 m rounds to "1,235" when the locale's
				// grouping separator is a comma.
				df = new DecimalFormat("###,###", dfs);
				output = "" + df.format(distanceInMeter) + (includeUnit ? " " + mApp.getString(R.string.meters_short) : "");
			}
		} else {
			// Imperial always shows miles with up to two decimals: 5000 m / 1609.344 is about
			// 3.107, printed "3.11".
			output = "" + df.format(convertDistanceToImperial(distanceInMeter)) + (includeUnit ? " " + mApp.getString(R.string.miles_short) : "");
		}
		return output;
	}

	/**
	 * Same split as above, but the caller's DecimalFormat sets the precision and metric always
	 * uses kilometres.
	 */
	public static String getFormattedDistanceInKmOrMile(float distanceInMeter, boolean includeUnit, DecimalFormat df) {
		String output;
		if (mApp.getSettings().speedUnitIsMetric()) {
			output = "" + df.format((distanceInMeter / 1000F)) + (includeUnit ? " " + mApp.getString(R.string.kilometers_short) : "");
		} else {
			output = "" + df.format(convertDistanceToImperial(distanceInMeter)) + (includeUnit ? " " + mApp.getString(R.string.miles_short) : "");
		}
		return output;
	}

	public static String getFormattedSpeed(double meterPerSecondSpeed, boolean includeUnit, boolean precise) {

		String output;
		if (mApp.getSettings().showSnelheidInPace()) {
			// Pace in seconds comes from RunData and is rounded to an int before formatting.
			int pace = MathUtils.round(RunData.calculatePaceFromSpeed((float) meterPerSecondSpeed));
			// Paces of 1800 seconds or more are shown as the fixed "0:00" text instead of a real
			// value.
			if(pace < 1800){
				output = secondesToDisplay((long) pace, false) + (includeUnit ? getPaceUnit() : "");
			}else{
				output = "0:00 " + (includeUnit ? getPaceUnit() : "");
			}
		} else {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			// precise picks two decimals instead of one; the metric branch formats the input value
			// as given, without conversion.
			DecimalFormat df = new DecimalFormat((precise ? "#.##" : "#.#"), dfs);

			if (mApp.getSettings().speedUnitIsMetric()) {

				if (includeUnit) {
					output = df.format(meterPerSecondSpeed) + " " + mApp.getString(R.string.speed_metric_abbr);
				} else {
					output = df.format(meterPerSecondSpeed);
				}
			} else {
				if (includeUnit) {
					output = df.format(convertSpeedToImperial(meterPerSecondSpeed)) + " " + mApp.getString(R.string.speed_imperial_abbr);
				} else {
					output = df.format(convertSpeedToImperial(meterPerSecondSpeed));
				}
			}
		}
		return output;
	}

	/**
	 * Same as the speed branch of getFormattedSpeed, ignoring the pace setting.
	 */
	public static String getFormattedSpeedNoPace(double meterPerSecondSpeed, boolean includeUnit, boolean precise) {

		String output;
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		DecimalFormat df = new DecimalFormat((precise ? "#.##" : "#.#"), dfs);

		if (mApp.getSettings().speedUnitIsMetric()) {

			if (includeUnit) {
				output = df.format(meterPerSecondSpeed) + " " + mApp.getString(R.string.speed_metric_abbr);
			} else {
				output = df.format(meterPerSecondSpeed);
			}
		} else {
			if (includeUnit) {
				output = df.format(convertSpeedToImperial(meterPerSecondSpeed)) + " " + mApp.getString(R.string.speed_imperial_abbr);
			} else {
				output = df.format(convertSpeedToImperial(meterPerSecondSpeed));
			}
		}
		return output;
	}

	public static String getPaceUnit() {
		// The leading space lets callers append it directly to a number.
		return " " + mApp.getString(mApp.getSettings().speedUnitIsMetric() ? R.string.pace_metric : R.string.pace_imperial);
	}

	public static String getFormattedPace(double meterPerSecondSpeed,boolean includeUnit) {

		int pace = MathUtils.round(RunData.calculatePaceFromSpeed((float) meterPerSecondSpeed));
		// For 330 seconds this gives "05:30" followed by the metric or imperial pace unit, or just
		// "05:30" without the unit.
		return includeUnit ? (mApp.getSettings().speedUnitIsMetric() ? secondesToDisplay(pace, false) + " " + mApp.getString(R.string.pace_metric)
				: secondesToDisplay(pace, false) + " " + mApp.getString(R.string.pace_imperial))
				: secondesToDisplay(pace, false);
	}

	/**
	 * Converteer tijd naar leesbaar formaat.
	 * 
	 * @param time
	 *            De tijd in seconden
	 * @param forceHours
	 *            Toon altijd de uren
	 */
	public static String secondesToDisplay(long time, boolean forceHours) {

		// Example: 3725 s gives 62 minutes and 1 hour, then the remainders leave 2 minutes and 5
		// seconds, printed "01:02:05".
		long seconds = time;
		long minutes = seconds / 60;
		long hours = minutes / 60;

		minutes = minutes % 60;
		seconds = seconds % 60;

		Calendar cal = Calendar.getInstance();
		cal.set(2000, 0, 1, (int) hours, (int) minutes, (int) seconds);
		Date mDate = cal.getTime();
		// 24 hours or more cannot fit "HH", so the hour count is printed as a plain number; 90000
		// s gives "25:00:00".
		if (hours > 23) {
			return hours + ":" + new SimpleDateFormat("mm:ss").format(mDate);
		} else {
			// Without forceHours, a duration under an hour drops the hour field: 125 s prints
			// "02:05".
			if (!forceHours && (hours <= 0 || hours > 24)) {
				return new SimpleDateFormat("mm:ss").format(mDate);
			} else {
				return new SimpleDateFormat("HH:mm:ss").format(mDate);
			}
		}
	}

	public static String secondesToDisplay(BigDecimal time, boolean forceHours) {

		BigDecimal seconds = time;
		// Divisions keep two decimals rounded down; intValue later truncates them, so 3725.5 s
		// gives hours 1, minutes 2, seconds 5 and prints "01:02:05" with the fraction dropped.
		BigDecimal minutes = seconds.divide(BigDecimal.valueOf(60), 2, RoundingMode.DOWN);
		BigDecimal hours = minutes.divide(BigDecimal.valueOf(60), 2, RoundingMode.DOWN);

		minutes = minutes.remainder(BigDecimal.valueOf(60));
		seconds = seconds.remainder(BigDecimal.valueOf(60));

		BigDecimal decimalSeconds = time.subtract(time.setScale(0, RoundingMode.FLOOR)).movePointRight(time.scale());

		Calendar cal = Calendar.getInstance();
		cal.set(2000, 0, 1, hours.intValue(), minutes.intValue(), seconds.intValue());
		Date mDate = cal.getTime();
		if (!forceHours && hours.intValue() <= 0) {
			return new SimpleDateFormat("mm:ss").format(mDate);
		} else {
			return new SimpleDateFormat("HH:mm:ss").format(mDate);
		}
	}

	public static String secondesToHrMin(long time) {

		long seconds = time;
		long minutes = seconds / 60;
		long hours = minutes / 60;

		minutes = minutes % 60;
		seconds = seconds % 60;

		Calendar cal = Calendar.getInstance();
		cal.set(2000, 0, 1, (int) hours, (int) minutes, (int) seconds);
		Date mDate = cal.getTime();

		// Seconds are dropped and only hours and minutes are printed, so 3725 s gives "01:02".
		return new SimpleDateFormat("HH:mm").format(mDate);
	}

	public static String getRunningTimeFormatted() {
		// The running time is cast to int before the long overload is called.
		return secondesToDisplay((int) mApp.getRunData().getRunningTime(), false);
	}

	public static int secondsToMinutes(int secs) {
		// Returns only the minute part within the hour: 3725 s gives 2, not 62.
		int minutes = secs % 3600 / 60;
		return minutes;

	}

	public static String secondsToTimeLeft(int secs, boolean roundSeconds) {
		int hours = secs / 3600;
		int minutes = (secs % 3600) / 60;
		int seconds = secs % 60;

		// With rounding, leftover seconds round the minutes up (from 30 s when hours are shown,
		// from any second when only minutes are); 3690 s becomes 1 h 2 min, and 3599 s carries
		// over to 1 h 0 min.
		if (roundSeconds
				&& ((hours != 0 && seconds >= 30) || (hours == 0 && minutes != 0 && seconds > 0))) {
			minutes++;
			if (minutes == 60) { minutes = 0; hours++; }
			seconds = 0;
		}

		Context context = mApp.getApplicationContext();

		StringFormatter template = StringFormatter.fromResource(context, R.string.core_time_accuracy_template);
		// Each part that is zero is filled with an empty string, so the template only shows the
		// parts that are present.
		if (hours > 0) {
			template.with("hours",
					hours + context.getString(R.string.core_time_hour_short));
		} else {
			template.with("hours", "");
		}

		// Minutes are kept when hours are present, even at zero, so 3600 s reads as hours plus "0"
		// minutes.
		if (minutes > 0 || hours > 0) {
			template.with("minutes", minutes
					+ context.getString(R.string.core_time_minute_short));
		} else {
			template.with("minutes", "");
		}

		if (seconds > 0) {
			template.with("seconds", seconds + context.getString(R.string.core_time_second_short));
		} else {
			template.with("seconds", "");
		}

		return template.toString();
	}

	public static float convertDistanceToImperial(float meters){ 
		// Number of metres in one international mile.
		return meters / 1609.344F;
	}
	
	public static double convertSpeedToImperial(double meterPerSecond) {
		// Scales by the kilometre-to-mile ratio; 10 becomes about 6.21. The double or float
		// overload is chosen by the argument's type.
		return 0.6213712096214294 * meterPerSecond;
	}

	public static float convertSpeedToImperial(float meterPerSecondSpeed) {

		return 0.6213712F * meterPerSecondSpeed;
	}
}

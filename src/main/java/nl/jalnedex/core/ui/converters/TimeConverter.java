/*
 * Formats a duration in seconds for binding as a clock string, parsing the source's text as a long
 * and splitting it into hours, minutes and seconds.
 */
package nl.jalnedex.core.ui.converters;

import com.solvorio.ValueConverter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeConverter extends ValueConverter {
	@Override
	public Object convertToTarget(final Object sourceValue, final Class<?> targetType) {
		final long value = Long.parseLong(sourceValue.toString());
		long seconds = value;
		long minutes = seconds / 60;
		final long hours = minutes / 60;
		minutes = minutes % 60;
		seconds = seconds % 60;

		// The parts are set as the time of day on a fixed date only so SimpleDateFormat can print
		// them; 125 seconds has zero hours and prints 02:05.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(2000, 0, 1, (int) hours, (int) minutes, (int) seconds);
		final Date fakeDate = calendar.getTime();
		return hours > 0 ? new SimpleDateFormat("HH:mm:ss").format(fakeDate)
				: new SimpleDateFormat("mm:ss").format(fakeDate);
	}
}

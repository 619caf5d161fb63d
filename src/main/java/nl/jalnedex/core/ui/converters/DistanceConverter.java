/*
 * Formats a distance binding value given as an Integer number of meters as text through
 * RunDataFormatter, passing a pattern that shows at most two decimals.
 */
package nl.jalnedex.core.ui.converters;

import com.solvorio.ValueConverter;

import java.text.DecimalFormat;

import nl.jalnedex.core.activity.RunDataFormatter;

public class DistanceConverter extends ValueConverter {
	@Override
	public Object convertToTarget(final Object sourceValue, final Class<?> targetType) {

		final int distanceInMeters = (Integer) sourceValue;

		return RunDataFormatter.getFormattedDistanceInKmOrMile(distanceInMeters, false, new DecimalFormat("#.##"));
	}
}

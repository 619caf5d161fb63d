/*
 * Formats X-axis values as distance labels by passing them to RunDataFormatter with a pattern that
 * allows at most one decimal.
 */
package nl.jalnedex.core.ui.chart.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

import java.text.DecimalFormat;

import nl.jalnedex.core.activity.RunDataFormatter;

public class DistanceFormatter implements AxisValueFormatter {

    @Override public int getDecimalDigits() {
        return 0;
    }

    @Override public String getFormattedValue(float value, AxisBase axis) {
        // The float value is cast to long first, so any fraction is dropped before formatting; a
        // new DecimalFormat is built on every call.
        String formattedDistance = RunDataFormatter.getFormattedDistanceInKmOrMile((long)value, false, new DecimalFormat("#.#"));
        return formattedDistance;
    }

}

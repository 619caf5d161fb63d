/*
 * Formats X-axis values as elapsed-time labels using RunDataFormatter.
 */
package nl.jalnedex.core.ui.chart.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

import nl.jalnedex.core.activity.RunDataFormatter;

public class TimeFormatter implements AxisValueFormatter {

    @Override
    public int getDecimalDigits() {
        return 0;
    }

    @Override public String getFormattedValue(float value, AxisBase axis) {
        // The float value is truncated to whole seconds by the cast to long before it is
        // formatted.
        String formattedTime = RunDataFormatter.secondesToDisplay((long)value, false);
        return formattedTime;
    }
}

/*
 * Formats a chart point's value as an altitude label: the value passed through MathUtils.round
 * with the suffix "m.", or an empty label when the value is exactly zero.
 */
package nl.jalnedex.core.ui.chart.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import nl.sybelix.common.util.MathUtils;

public class AltitudeValueFormatter implements ValueFormatter {

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // Only an exact 0.0f is blanked, so a tiny nonzero value still gets a label.
        return (value == 0.0f)
                ? ""
                : MathUtils.round(value) + "m.";
    }

}

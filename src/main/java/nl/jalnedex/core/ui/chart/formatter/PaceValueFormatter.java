/*
 * Formats a chart point's speed value as a pace label with a metric or imperial unit string taken
 * from the app resources, or as "-" for very slow paces.
 */
package nl.jalnedex.core.ui.chart.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.sybelix.common.util.MathUtils;

public class PaceValueFormatter implements ValueFormatter {

    private final BaseApplication mApp;

    public PaceValueFormatter(BaseApplication app) {
        this.mApp = app;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // The plotted value is a speed; RunData converts it to pace, and the result is rounded to
        // whole seconds.
        int paceInSeconds = MathUtils.round(RunData.calculatePaceFromSpeed(value));
        // Paces of 1200 seconds (20 minutes) or more show as "-", which covers speeds close to
        // zero. Shorter paces are formatted by RunDataFormatter, and the unit follows the
        // speed-unit setting.
        return (paceInSeconds < 1200)
                ? (mApp.getSettings().speedUnitIsMetric())
                ? RunDataFormatter.secondesToDisplay(paceInSeconds, false) + " " + mApp.getString(R.string.pace_metric)
                : RunDataFormatter.secondesToDisplay(paceInSeconds, false) + " " + mApp.getString(R.string.pace_imperial)
                : "-";
    }
}

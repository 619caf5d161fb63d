/*
 * Labels heart-rate axis values with zone names, using the lower bounds of zones 1 to 5 from the
 * app settings and a fixed threshold of 40 for zone 0. Each label is handed out at most once per
 * instance, so which axis value gets a label depends on the order in which the chart asks for
 * values.
 */
package nl.jalnedex.core.ui.chart.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

import nl.jalnedex.core.BaseAppSettings;
import nl.jalnedex.core.BaseApplication;

public class HeartRateZoneFormatter implements AxisValueFormatter {

    private final BaseApplication mApp;
    /**
     * One flag per zone, indexed 0 to 5. A flag is never reset, so an instance must be replaced
     * before the axis can be labelled again.
     */
    private boolean hasReturned[] = new boolean[6];

    public HeartRateZoneFormatter(BaseApplication app) {
        this.mApp = app;
    }

    @Override public int getDecimalDigits() {
        return 0;
    }

    /**
     * Zones are tested from 5 down to 0, and the first one wins whose configured lower bound is
     * strictly below the value truncated to int and whose label is still unused. For example, with
     * zone 4 lower at 155 and zone 3 lower at 140, a value of 150 gives "Zone 3". A second call
     * with 150 falls through to zone 2 or lower if those labels are still unused.
     */
    @Override public String getFormattedValue(float hartslag, AxisBase axis) {
        BaseAppSettings settings = mApp.getSettings();
        String returnValue;

        // Each zone label is returned only once per formatter instance
        if (settings.getHartslagzone5Lower() != null && (int)hartslag > settings.getHartslagzone5Lower() && !hasReturned[5]) {
            hasReturned[5] = true;
            returnValue = "Zone 5";
        } else if (settings.getHartslagzone4Lower() != null && (int)hartslag > settings.getHartslagzone4Lower() && !hasReturned[4]) {
            hasReturned[4] = true;
            returnValue = "Zone 4";
        } else if (settings.getHartslagzone3Lower() != null && (int)hartslag > settings.getHartslagzone3Lower() && !hasReturned[3]) {
            hasReturned[3] = true;
            returnValue = "Zone 3";
        } else if (settings.getHartslagzone2Lower() != null && (int)hartslag > settings.getHartslagzone2Lower() && !hasReturned[2]) {
            hasReturned[2] = true;
            returnValue = "Zone 2";
        } else if (settings.getHartslagzone1Lower() != null && (int)hartslag > settings.getHartslagzone1Lower() && !hasReturned[1]) {
            hasReturned[1] = true;
            returnValue = "Zone 1";
        } else if ((int)hartslag > 40 && !hasReturned[0]) {
            hasReturned[0] = true;
            returnValue = "Zone 0";
        } else {
            // Values that match no unused zone get no label.
            returnValue = "";
        }
        return returnValue;
    }
}

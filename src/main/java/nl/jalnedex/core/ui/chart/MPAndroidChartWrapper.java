/*
 * Builds and fills MPAndroidChart bar charts for the workout screens. setupWorkoutDetailChart
 * styles a chart once, and the two fill methods replace its data on each call. setBarChartData
 * draws one blue bar per completed interval from a copy of the interval list. updateTargetBarChart
 * compares the live value from RunData with the registration's target, using the heart-rate zone
 * bounds from the settings. The current bar is green or red, and the target bars are grey.
 */
package nl.jalnedex.core.ui.chart;

import android.graphics.Color;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.BaseAppSettings;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunData;

/**
 * Fills the workout bar charts: one bar per interval, or the current value against the target.
 */
public class MPAndroidChartWrapper {
    /**
     * setBarChartData shows the speed (km/h) of each interval for this type, and the average heart
     * rate of each interval for any other.
     */
    public static final int TYPE_SPEED = 1;

    private static final int COLOR_BAR = Color.rgb(15, 126, 204);
    private static final int COLOR_ON_TARGET = Color.rgb(67, 160, 71);
    private static final int COLOR_OFF_TARGET = Color.rgb(229, 57, 53);
    private static final int COLOR_TARGET = Color.GRAY;

    private MPAndroidChartWrapper() {
    }

    /**
     * Styles the chart as a static display: no touch, legend, description, right axis or vertical
     * grid lines. The y axis starts at 0, so bar heights stay comparable.
     */
    public static void setupWorkoutDetailChart(BarChart chart) {
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(false);
        chart.setDrawGridBackground(false);
        chart.getLegend().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getAxisLeft().setAxisMinimum(0f);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
    }

    public static void setBarChartData(BaseApplication app, BarChart chart, int type) {
        List<BarEntry> entries = new ArrayList<>();
        // Works on a copy, so intervals added during the loop do not disturb it. The x position is
        // the bar's index: the first interval at 0, the second at 1.
        for (IntervalBucket bucket : DataPointSafe.getCopyOfIntervals()) {
            float value = type == TYPE_SPEED ? (float) bucket.speed : bucket.getGemiddeldeHartslag();
            entries.add(new BarEntry(entries.size(), value));
        }
        // Clearing instead of setting an empty data set makes the chart show its no-data state
        // rather than stale bars.
        if (entries.isEmpty()) {
            chart.clear();
            return;
        }
        BarDataSet set = new BarDataSet(entries, "");
        set.setColor(COLOR_BAR);
        set.setDrawValues(false);
        chart.setData(new BarData(set));
        // notifyDataSetChanged recomputes the axis ranges for the new data; the caller still has
        // to invalidate the chart to redraw it.
        chart.notifyDataSetChanged();
    }

    /**
     * Speed target (3): the current speed against the target speed. Heart-rate target (6): the
     * current heart rate between the lower and upper bound of the target zone. The current bar is
     * green on target and red off it.
     */
    public static void updateTargetBarChart(BaseApplication app, BarChart chart) {
        RunData runData = app.getRunData();
        Inschrijving inschrijving = runData.getInschrijving();
        // Without a registration there is no target, and the chart is left as it is.
        if (inschrijving == null)
            return;
        List<BarEntry> entries = new ArrayList<>();
        boolean onTarget;
        if (inschrijving.getDoel() == 3) {
            float speed = (float) runData.getSpeed();
            entries.add(new BarEntry(0, speed));
            entries.add(new BarEntry(1, inschrijving.DoelSnelheid));
            // Being faster than the target also counts as on target: a target of 10 and a speed of
            // 10.5 give a green bar.
            onTarget = speed >= inschrijving.DoelSnelheid;
        } else if (inschrijving.getDoel() == 6) {
            BaseAppSettings settings = app.getSettings();
            int zone = inschrijving.DoelHartslagZone;
            int lower = value(zoneLower(settings, zone));
            // The upper bound is the next zone's lower bound, or the maximum heart rate for zone
            // 5. For example, zone 2 with zone-2 lower 130 and zone-3 lower 150 gives bars of 130
            // and 150, and a heart rate of 140 is green.
            int upper = value(zone >= 5 ? settings.getMaxHartslag() : zoneLower(settings, zone + 1));
            int heartRate = runData.getHeartBpm();
            entries.add(new BarEntry(0, heartRate));
            entries.add(new BarEntry(1, lower));
            entries.add(new BarEntry(2, upper));
            // An upper bound of 0 means the setting is missing and is read as no ceiling, so only
            // the lower bound is checked.
            onTarget = heartRate >= lower && (upper == 0 || heartRate <= upper);
        } else {
            // Goals other than 3 and 6 have no target chart, and the old data stays.
            return;
        }
        BarDataSet set = new BarDataSet(entries, "");
        int[] colors = new int[entries.size()];
        // Only the first bar, the live value, gets a target colour; the bars after it are the grey
        // target lines.
        colors[0] = onTarget ? COLOR_ON_TARGET : COLOR_OFF_TARGET;
        for (int i = 1; i < colors.length; i++)
            colors[i] = COLOR_TARGET;
        set.setColors(colors);
        chart.setData(new BarData(set));
        chart.notifyDataSetChanged();
    }

    /**
     * Returns null for zones outside 1 to 5, so an unknown zone yields a bound of 0.
     */
    private static Integer zoneLower(BaseAppSettings settings, int zone) {
        switch (zone) {
            case 1: return settings.getHartslagzone1Lower();
            case 2: return settings.getHartslagzone2Lower();
            case 3: return settings.getHartslagzone3Lower();
            case 4: return settings.getHartslagzone4Lower();
            case 5: return settings.getHartslagzone5Lower();
            default: return null;
        }
    }

    /**
     * Maps a missing setting to 0, which the on-target check treats as no bound.
     */
    private static int value(Integer value) {
        return value == null ? 0 : value;
    }
}

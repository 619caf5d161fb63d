package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

/** Stand-in for MPAndroidChart's AxisBase (not served here): an axis' settings and label formatter. */
public abstract class AxisBase extends ComponentBase {
    private AxisValueFormatter valueFormatter;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private Float axisMinimum;
    private Float axisMaximum;

    public void setValueFormatter(AxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public AxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    /** The set minimum, or null when the axis follows its data. */
    public Float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    /** The set maximum, or null when the axis follows its data. */
    public Float getAxisMaximum() {
        return axisMaximum;
    }
}

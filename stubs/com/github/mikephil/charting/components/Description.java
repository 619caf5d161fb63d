package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's Description (not served here): the chart's description label. */
public class Description extends ComponentBase {
}

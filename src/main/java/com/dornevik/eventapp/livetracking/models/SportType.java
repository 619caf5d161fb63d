/*
 * The sport of a race, read from numeric JSON codes, with an icon and unit-aware formatting.
 * formatDistance and formatSpeed read the metric or imperial choice from the app settings on every
 * call and take their unit labels from string resources. Speed is shown as a pace for swimming and
 * running, as a dash for transitions and as a speed for every other sport. The unit part is drawn
 * at 60% size in grey.
 */
package com.dornevik.eventapp.livetracking.models;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.google.gson.annotations.SerializedName;
import com.dornevik.eventapp.EventApp;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.util.MathUtils;

public enum SportType {
    @SerializedName("1") RUNNING(R.drawable.multisport_running),
    @SerializedName("2") CYCLING(R.drawable.multisport_cycling),
    @SerializedName("3") SWIMMING(R.drawable.multisport_swimming),
    @SerializedName("4") MULTISPORT,
    @SerializedName("5") WALKING(R.drawable.multisport_walking),
    @SerializedName("6") INLINE_SKATING(R.drawable.multisport_inlineskating),
    @SerializedName("7") ROWING(R.drawable.multisport_rowing),
    @SerializedName("8") ICE_SKATING(R.drawable.multisport_iceskating),
    @SerializedName("103") TRANSITION,
    @SerializedName("does not exist") UNKNOWN;

    private int iconResId;
    SportType(int iconId) {
        this.iconResId = iconId;
    }

    /**
     * MULTISPORT, TRANSITION and UNKNOWN use this constructor, so getIconResId returns -1 for
     * them, and callers must check before loading an icon.
     */
    SportType() {
        this.iconResId = -1;
    }

    public int getIconResId() {
        return iconResId;
    }

    /**
     * Clamps the covered distance to the total and converts metres to yards (×1.09361) when
     * imperial. It uses metres or yards when the total is at most 1000 m or 1760 yd, otherwise km
     * or miles, with at most one decimal. Example, metric: 2500 of 10000 gives 2.5 and 10 in km,
     * formatted as current, unit, slash, total, unit. When the covered distance is 0, only the
     * total is shown.
     */
    public String formatDistance(int distanceInM, int totalDistanceInM) {
        EventApp app = EventApp.getApp();

        boolean isMetric = app.getSettings().speedUnitIsMetric();

        distanceInM = distanceInM > totalDistanceInM ? totalDistanceInM : distanceInM;

        // The cast truncates, so 800 m becomes 874 yd rather than 875.
        int totalDistance = isMetric ? totalDistanceInM : (int) (totalDistanceInM * 1.09361f);
        int currentDistance = isMetric ? distanceInM : (int) (distanceInM * 1.09361f);
        int maxCompareDistance = isMetric ? 1000 : 1760;
        // The unit size depends only on the total, so the current and total figures always share
        // one unit.
        boolean isSmallUnit = totalDistance <= maxCompareDistance;
        boolean justShowTotalDistance = distanceInM == 0;
        float smallToBigConversion = isMetric ? 0.001f : 0.000568182f;

        float totalDistanceToShow = isSmallUnit ? totalDistance : totalDistance * smallToBigConversion;
        double currentDistanceToShow = isSmallUnit ? currentDistance : currentDistance * smallToBigConversion;

        // The symbols come from the default locale, so the decimal separator can be a comma.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        DecimalFormat decimalFormat = new DecimalFormat("#.#", decimalFormatSymbols);

        String unit;
        if (isMetric) {
            unit = app.getString(isSmallUnit ? nl.sybelix.common.R.string.meters_short : nl.sybelix.common.R.string.kilometers_short);
        } else {
            unit = app.getString(isSmallUnit ? nl.sybelix.common.R.string.yard_short : nl.sybelix.common.R.string.miles_short);
        }

        String totalDistanceText = String.format("%s%s", decimalFormat.format(totalDistanceToShow), unit);
        String value = totalDistanceText;

        if (!justShowTotalDistance) {
            value = String.format("%s%s / %s", decimalFormat.format(currentDistanceToShow), unit, totalDistanceText);
        }

        return value;
    }


    /**
     * Swimming converts speed to seconds per 100 m or per 100 yd. Running uses
     * RunData.calculatePaceFromSpeed rounded by MathUtils.round, with a metric or imperial label.
     * TRANSITION shows "-". Every other sport shows the speed with one decimal, in km/h or
     * converted to imperial. Each pace is cut to whole seconds by the long cast.
     */
    public SpannableString formatSpeed(double speedInKmH) {

        EventApp app = EventApp.getApp();
        boolean isMetric = app.getSettings().speedUnitIsMetric();
        SpannableString value;

        switch(this) {
            case SWIMMING:
                double pace = RunData.kmhToSecondsPerKm(speedInKmH);
                pace = isMetric ? RunData.secondsPerKmToSecondsPer100M(pace) : RunData.secondsPerKmToSecondsPer100Yd(pace);
                String unit = app.getString(isMetric ? nl.sybelix.common.R.string.swimming_pace_metric : nl.sybelix.common.R.string.swimming_pace_imperial);
                String paceText = RunDataFormatter.secondesToDisplay((long)pace, false);

                value = new SpannableString(String.format("%s %s", paceText, unit));
                // The span runs from the end of the number to the end of the text, so the
                // separating space and the unit are both shrunk.
                value.setSpan(new RelativeSizeSpan(0.6f), paceText.length(), value.length(), 0);
                value.setSpan(new ForegroundColorSpan(0xFF999999), paceText.length(), value.length(), 0);

                break;
            case RUNNING:
                pace = MathUtils.round(RunData.calculatePaceFromSpeed((float)speedInKmH));
                unit = app.getString(isMetric ? nl.sybelix.common.R.string.pace_metric_short : nl.sybelix.common.R.string.pace_imperial_short);
                paceText = RunDataFormatter.secondesToDisplay((long)pace, false);

                value = new SpannableString(String.format("%s %s", paceText, unit));
                value.setSpan(new RelativeSizeSpan(0.6f), paceText.length(), value.length(), 0);
                value.setSpan(new ForegroundColorSpan(0xFF999999), paceText.length(), value.length(), 0);

                break;
            case TRANSITION:
                value = new SpannableString("-");
                break;
            default:
                DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
                DecimalFormat decimalFormat = new DecimalFormat("#.#", decimalFormatSymbols);
                unit = app.getString(isMetric ? nl.sybelix.common.R.string.speed_metric_abbr : nl.sybelix.common.R.string.speed_imperial_abbr);
                String speedText = decimalFormat.format(isMetric ? speedInKmH : RunDataFormatter.convertSpeedToImperial(speedInKmH));

                // Here no space separates the number from the unit, unlike the pace cases.
                value = new SpannableString(speedText+""+unit);
                value.setSpan(new RelativeSizeSpan(0.6f), speedText.length(), value.length(), 0);
                value.setSpan(new ForegroundColorSpan(0xFF999999), speedText.length(), value.length(), 0);
                break;
        }

            return value;
    }


}

/*
 * Binds each IntervalBucket of a shared list to one RecyclerView row, with time or distance as the
 * main figure, the other as the second figure, and the speed. Speed, and heart rate when the run
 * data has it, are also drawn as bars whose widths are relative to the highest value across all
 * buckets. Those maxima are cached in fields and rescanned only when a row being bound exceeds the
 * cached value. toggle switches which figure comes first but does not notify the adapter, so rows
 * already on screen change only when they are bound again.
 */
package com.dornevik.eventapp.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.LinkedList;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.util.ScreenUtil;

public class IntervalTableAdapter extends RecyclerView.Adapter<IntervalTableAdapter.ViewHolder> {

    private final Context mContext;
    private final BaseApplication mApp;
    /**
     * Held by reference, not copied; binding and both max scans read this same list.
     */
    private LinkedList<IntervalBucket> dataList;

    /**
     * Cached maximum speed over dataList; starts at 0 and is recomputed only from
     * onBindViewHolder, when a bound bucket is faster.
     */
    private double mMaxSpeed;
    /**
     * Same caching rule as mMaxSpeed, applied to the buckets' average heart rate.
     */
    private double mMaxHeartRate;
    /**
     * When true the primary label is the interval time and the secondary label the distance; when
     * false the two swap.
     */
    private boolean showTijdFirst = true;

    public IntervalTableAdapter(BaseApplication app, Context context, LinkedList<IntervalBucket> dataList) {
        mApp = app;
        mContext = context;
        this.dataList = dataList;
    }

    /**
     * Type 0 selects time first; any other value selects distance first.
     */
    public void toggle(int intervalType) {
        showTijdFirst = intervalType == 0;
        Log.i("intervalAdapter", "adapter mode: Tijd first = "+showTijdFirst);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public IntervalTableAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater
                .from(mContext)
                .inflate(R.layout.workout_split_row, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Runs on every bind, so the bar widths and the maxima are worked out per row rather than once
     * for the list.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Calculate the max width the bars can be. This depends on whether we show three or four bars.
        int maxWidthBar;
        // Four columns share the screen width when there is heart rate and three when there is
        // not; on a 1080 px wide screen a bar can be at most 270 or 360 px.
        if (mApp.getRunData().hasHeartRateData()) {
            maxWidthBar = (int) (ScreenUtil.getScreenSize(mContext).x / 4);
        }
        else {
            maxWidthBar = (int) (ScreenUtil.getScreenSize(mContext).x / 3);
        }

        // Get the corresponding data for this position.
        IntervalBucket item = dataList.get(position);

        // Fill the views of this viewholder
        if (showTijdFirst) {
            // In time mode intervalDisplayValue is treated as seconds and truncated to an int.
            holder.lblPrimary.setText(RunDataFormatter.secondesToDisplay((int) item.intervalDisplayValue, false));
        }
        else {
            // Negative values are clamped to zero, and the pattern prints at most two decimals.
            holder.lblPrimary.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(Math.max(0L, item.intervalDisplayValue), true, new DecimalFormat("#.##")));
        }

        // The secondary label shows the figure the primary label does not: distanceInBucket in
        // time mode, timeInBucket otherwise.
        holder.lblSecondary.setText(
                showTijdFirst
                        ? RunDataFormatter.getFormattedDistanceInKmOrMile(Math.max(0L, item.distanceInBucket), true, new DecimalFormat("#.##"))
                        : RunDataFormatter.secondesToDisplay(item.timeInBucket, false)
        );
        holder.lblSpeed.setText(RunDataFormatter.getFormattedSpeed((float) item.speed, true, false));

        // If the speed of this item is higher than current max speed, we have to refresh the maxSpeed over all buckets.
        if (item.speed > mMaxSpeed) {
            // Rescans the whole list so the cached maximum is correct before it is used as the
            // divisor below.
            refreshMaxSpeed();
        }

        double targetWidth = 0;
        // Guards the division when every speed is zero, in which case the bar keeps width 0.
        // Example: speed 10, max 12 and maxWidthBar 270 give a width of 225 px.
        if (mMaxSpeed != 0) {
            // The width is bounded by maxWidthBar.
            targetWidth = item.speed / mMaxSpeed * maxWidthBar;
        }
        holder.barSpeed.getLayoutParams().width = (int) targetWidth;
        // Passing the params back makes the view request a new layout; changing the width field
        // alone would not redraw the bar.
        holder.barSpeed.setLayoutParams(holder.barSpeed.getLayoutParams());

        // If the run data has heart rate information available, add it too.
        if (mApp.getRunData().hasHeartRateData()) {

            double bucketHeartRate = item.getGemiddeldeHartslag();
            // Same lazy refresh as for speed.
            if (bucketHeartRate > mMaxHeartRate) {
                refreshMaxHeartRate();
            }

            // The width is bounded by maxWidthBar.
            double targetHeartrateWidth = item.getGemiddeldeHartslag() / mMaxHeartRate * maxWidthBar;

            holder.heartRateContainer.setVisibility(View.VISIBLE);
            holder.lblHeartrate.setText("" + item.getGemiddeldeHartslag());
            // If every bucket's heart rate is zero, the division above is 0/0, which is NaN, and
            // the int cast turns that into width 0.
            holder.barHeartrate.getLayoutParams().width = (int) targetHeartrateWidth;
            holder.barHeartrate.setLayoutParams(holder.barHeartrate.getLayoutParams());
        }
        else {
            // There is no heart rate information, so make the heart rate field not visible.
            holder.heartRateContainer.setVisibility(View.GONE);
        }
    }



    /**
     * Ids are positions, so they do not stay stable when the list changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }


    /**
     * Yields 0 for a null or empty list; speeds at or below zero never raise the maximum.
     */
    private void refreshMaxSpeed() {
        if (dataList == null) {
            mMaxSpeed = 0;
            return;
        }

        double maxSpeed = 0;
        for (IntervalBucket el : dataList) {
            if (el.speed > maxSpeed) {
                maxSpeed = el.speed;
            }
        }

        mMaxSpeed = maxSpeed;
    }



    /**
     * Mirrors refreshMaxSpeed for average heart rate.
     */
    private void refreshMaxHeartRate() {
        if (dataList == null) {
            mMaxHeartRate = 0;
            return;
        }

        double maxHeartRate = 0;
        for (IntervalBucket el : dataList) {
            if (el.getGemiddeldeHartslag() > maxHeartRate) {
                maxHeartRate = el.getGemiddeldeHartslag();
            }
        }

        mMaxHeartRate = maxHeartRate;
    }


    /**
     * Looks up the row's child views once, when the row layout is inflated, so binding makes no
     * findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        public View view; // Store a reference to the whole view.
        public TextView lblPrimary;
        public TextView lblSecondary;
        public TextView lblSpeed;
        public View barSpeed;
        public FrameLayout heartRateContainer;
        public TextView lblHeartrate;
        public View barHeartrate;

        public ViewHolder (View v) {
            super(v);


            view = v;
            lblPrimary = (TextView) v.findViewById(R.id.primary);
            lblSecondary = (TextView) v.findViewById(R.id.secondary);
            lblSpeed = (TextView) v.findViewById(R.id.speed);
            barSpeed = v.findViewById(R.id.workout_split_row_speed_bar);

            // Container for the heart rate label and bar; binding shows or hides it as a whole.
            heartRateContainer = (FrameLayout) v.findViewById(R.id.workout_split_heartrate_bar_container);
            lblHeartrate = (TextView) v.findViewById(R.id.heartrate);
            barHeartrate = v.findViewById(R.id.workout_split_row_heartrate_bar);


        }
    }


}

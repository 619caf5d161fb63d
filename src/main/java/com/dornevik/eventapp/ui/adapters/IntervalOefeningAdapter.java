/*
 * Binds each IntervalBucket of the list it was given to one row, reading the bucket's fields on
 * every bind, so rows show changes made to the buckets once the list is redrawn. A tap searches
 * the hosting activity's fragments for a WorkoutSplitsFragment at tap time. If one is found, it is
 * passed the row's current adapter position. Label views are cached per holder.
 */
package com.dornevik.eventapp.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.fragments.workout.WorkoutSplitsFragment;

import java.text.DecimalFormat;
import java.util.LinkedList;

import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;

/**
 * The exercises of a training-plan workout: name, planned duration, and once started the time,
 * distance and speed in it. The current exercise is bold, finished ones are dimmed. Tapping an
 * exercise offers to jump to it (WorkoutSplitsFragment.springNaarOefening).
 */
public class IntervalOefeningAdapter extends RecyclerView.Adapter<IntervalOefeningAdapter.ViewHolder> {
    private final Context mContext;
    private final LinkedList<IntervalBucket> mOefeningen;

    public IntervalOefeningAdapter(EventApp app, Context context, LinkedList<IntervalBucket> oefeningen) {
        mContext = context;
        mOefeningen = oefeningen;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.workout_split_oefening_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        IntervalBucket oefening = mOefeningen.get(position);
        holder.lblName.setText(oefening.oefeningName);
        // The planned length is end time minus start time of the bucket; a start of 60 and an end
        // of 180 pass 120 to secondesToDisplay.
        holder.lblDuration.setText(RunDataFormatter.secondesToDisplay(oefening.endTime - oefening.startTime, false));
        if (oefening.voltooid) {
            // The progress line is filled only once voltooid is set: time in the bucket, distance
            // and speed, joined by two spaces.
            holder.lblProgress.setText(RunDataFormatter.secondesToDisplay(oefening.timeInBucket, false) + "  "
                    + RunDataFormatter.getFormattedDistanceInKmOrMile(Math.max(0L, oefening.distanceInBucket), true, new DecimalFormat("#.##")) + "  "
                    + RunDataFormatter.getFormattedSpeed(oefening.speed, true, false));
        } else {
            // Clearing is needed because a recycled holder may still show another bucket's
            // progress.
            holder.lblProgress.setText("");
        }
        holder.lblName.setTypeface(null, oefening.active ? Typeface.BOLD : Typeface.NORMAL);
        // A row is dimmed only when the bucket is finished and not active, so an active bucket
        // stays fully opaque even with voltooid set.
        holder.itemView.setAlpha(oefening.voltooid && !oefening.active ? 0.5f : 1f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkoutSplitsFragment splits = findSplitsFragment();
                if (splits != null)
                    splits.springNaarOefening(holder.getAdapterPosition());
            }
        });
    }

    private WorkoutSplitsFragment findSplitsFragment() {
        // A context that is not a FragmentActivity has no support fragment manager to search, so
        // taps do nothing there.
        if (!(mContext instanceof FragmentActivity))
            return null;
        for (Fragment fragment : ((FragmentActivity) mContext).getSupportFragmentManager().getFragments()) {
            // The first matching fragment in the manager's list is used.
            if (fragment instanceof WorkoutSplitsFragment)
                return (WorkoutSplitsFragment) fragment;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mOefeningen.size();
    }

    /**
     * Keeps the three label views found once per row, so binding does not search the row each
     * time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView lblName;
        final TextView lblDuration;
        final TextView lblProgress;

        ViewHolder(View v) {
            super(v);
            lblName = (TextView) v.findViewById(R.id.workout_split_oefening_name);
            lblDuration = (TextView) v.findViewById(R.id.workout_split_oefening_duration);
            lblProgress = (TextView) v.findViewById(R.id.workout_split_oefening_progress);
        }
    }
}

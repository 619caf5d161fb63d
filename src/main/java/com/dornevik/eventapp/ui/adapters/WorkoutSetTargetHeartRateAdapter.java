package com.dornevik.eventapp.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import nl.jalnedex.projectx.events.R;

/**
 * The heart-rate zones to pick as a target, one checkable row each.
 */
public class WorkoutSetTargetHeartRateAdapter extends ArrayAdapter<String> {

    public WorkoutSetTargetHeartRateAdapter(Context context, String[] zoneNames) {
        super(context, R.layout.workout_set_target_heart_rate_list_item, zoneNames);
    }
}

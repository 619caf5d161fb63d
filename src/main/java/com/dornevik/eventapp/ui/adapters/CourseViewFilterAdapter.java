/*
 * Holds the caller's map from type id to enabled flag, plus a sorted list of its keys that fixes
 * the row order. Rows read the map; a tap on a row or a call to selectAll writes into it and then
 * redraws the list. The list of types is taken once in the constructor, so types added to the map
 * later get no row. Names are looked up in two parallel resource arrays, one of type ids and one
 * of names.
 */
package com.dornevik.eventapp.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevik.eventapp.livetracking.models.EventRacesModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import nl.jalnedex.projectx.events.R;

/**
 * Rows of the course map filter: one per point-of-interest type, with its marker, its name and
 * whether it is shown. A tap on a row toggles the type in the map that getHashMap returns.
 */
public class CourseViewFilterAdapter extends BaseAdapter {

    private final Context mContext;
    private final HashMap<Integer, Boolean> mMarkersEnabled;
    private final List<Integer> mTypes;
    /**
     * Only used to ask the icon of a type; it carries no data.
     */
    private final EventRacesModel.PointOfInterestSummary mIconLookup;

    public CourseViewFilterAdapter(Context context, HashMap<Integer, Boolean> markersEnabled) {
        mContext = context;
        mMarkersEnabled = markersEnabled;
        // The keys are copied and sorted ascending, so map keys {7, 2, 5} give rows 2, 5, 7.
        mTypes = new ArrayList<>(markersEnabled.keySet());
        Collections.sort(mTypes);
        mIconLookup = new EventRacesModel().new PointOfInterestSummary();
    }

    public HashMap<Integer, Boolean> getHashMap() {
        return mMarkersEnabled;
    }

    public void selectAll(boolean selected) {
        for (Integer type : mTypes) {
            // Only the types captured at construction are written.
            mMarkersEnabled.put(type, selected);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return mTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The type id itself serves as the row id; it is unique because map keys are unique.
        return mTypes.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.course_view_filter_list_item, parent, false);
        final Integer type = mTypes.get(position);

        ((ImageView) row.findViewById(R.id.course_view_filter_item_icon)).setImageResource(mIconLookup.getIconId(type));
        ((TextView) row.findViewById(R.id.course_view_filter_item_name)).setText(getTypeName(type));
        ((CheckBox) row.findViewById(R.id.course_view_filter_item_check)).setChecked(Boolean.TRUE.equals(mMarkersEnabled.get(type)));

        row.setOnClickListener(v -> {
            // Flips the flag, and a missing or null entry becomes true. The write goes into the
            // shared map, so its owner sees the change through getHashMap.
            mMarkersEnabled.put(type, !Boolean.TRUE.equals(mMarkersEnabled.get(type)));
            notifyDataSetChanged();
        });
        return row;
    }

    private String getTypeName(int type) {
        Resources res = mContext.getResources();
        int[] types = res.getIntArray(R.array.course_view_filter_type_ids);
        String[] names = res.getStringArray(R.array.course_view_filter_type_names);
        // Stops at the shorter of the two arrays, so arrays of different lengths are not read past
        // their end.
        for (int i = 0; i < types.length && i < names.length; i++) {
            if (types[i] == type) {
                return names[i];
            }
        }
        // A type that is not in the id array gets the last name in the names array.
        return names[names.length - 1];
    }
}

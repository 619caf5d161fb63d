/*
 * Feeds a spinner with leaderboard definitions and shows each by its Name field, both in the
 * closed spinner and in the drop-down list. Each view method lets ArrayAdapter build or reuse the
 * standard text row first. withName then overwrites that row's text.
 */
package com.dornevik.eventapp.leaderboard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.leaderboards.LeaderboardDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner of the event's leaderboards, shown by name; getItem gives the LeaderboardDefinition.
 */
public class LeaderboardSpinnerAdapter extends ArrayAdapter<LeaderboardDefinition> {

    public LeaderboardSpinnerAdapter(Activity activity, List<LeaderboardDefinition> definitions) {
        // The list call can answer without definitions; the spinner then stays empty.
        super(activity, android.R.layout.simple_spinner_item, definitions != null ? definitions : new ArrayList<>());
        // The open list uses the standard drop-down row, while the closed spinner uses the plain
        // spinner row.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return withName(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return withName(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * Replaces ArrayAdapter's toString() text with the definition's Name. The cast holds because
     * both standard spinner layouts are single text views.
     */
    private View withName(int position, View view) {
        ((TextView) view).setText(getItem(position).Name);
        return view;
    }
}

package com.dornevik.eventapp.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.results.ParticipantResult;
import com.dornevik.eventapp.api.models.results.RaceResults;
import com.dornevik.eventapp.results.ResultsAdapter;
import com.dornevik.eventapp.results.ResultsSectionClickEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.jalnedex.projectx.events.R;

import org.greenrobot.eventbus.EventBus;

/**
 * One section per race: a header with the race name, then that race's result rows. A tap on a
 * header folds the section open or closed and posts a ResultsSectionClickEvent with the race's
 * results page, which the results screen opens when there is one. getItem gives the RaceResults
 * for a header and the ParticipantResult for a row.
 */
public class SeparatedResultsListAdapter extends BaseAdapter {
    private static final int TYPE_SECTION_HEADER = 0;
    private static final int TYPE_RESULT = 1;

    private final Context mContext;
    private final List<RaceResults> mSections = new ArrayList<>();
    private final List<ResultsAdapter> mAdapters = new ArrayList<>();
    private final Set<RaceResults> mClosedSections = new HashSet<>();

    private final DataSetObserver mSectionObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public SeparatedResultsListAdapter(Context context) {
        mContext = context;
    }

    public void addSection(RaceResults raceResults, ResultsAdapter adapter) {
        mSections.add(raceResults);
        mAdapters.add(adapter);
        adapter.registerDataSetObserver(mSectionObserver);
        notifyDataSetChanged();
    }

    /**
     * Adds a result to the section of its race, in position order; results of other races are
     * left out.
     */
    public void insert(ParticipantResult result) {
        for (ResultsAdapter adapter : mAdapters) {
            Integer raceId = adapter.getRaceId();
            if (raceId != null && raceId == result.RaceId) {
                adapter.insert(result);
                return;
            }
        }
    }

    private int visibleRows(int section) {
        return mClosedSections.contains(mSections.get(section)) ? 0 : mAdapters.get(section).getCount();
    }

    @Override
    public int getCount() {
        int total = 0;
        for (int i = 0; i < mSections.size(); i++) {
            total += 1 + visibleRows(i);
        }
        return total;
    }

    /**
     * The section of a position and the row within it, -1 for the header; null past the end.
     */
    private int[] locate(int position) {
        for (int i = 0; i < mSections.size(); i++) {
            int size = 1 + visibleRows(i);
            if (position < size) {
                return new int[]{i, position - 1};
            }
            position -= size;
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        int[] location = locate(position);
        if (location == null) {
            return null;
        }
        return location[1] == -1 ? mSections.get(location[0]) : mAdapters.get(location[0]).getItem(location[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int[] location = locate(position);
        return location != null && location[1] == -1 ? TYPE_SECTION_HEADER : TYPE_RESULT;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] location = locate(position);
        if (location[1] != -1) {
            return mAdapters.get(location[0]).getView(location[1], convertView, parent);
        }

        final RaceResults section = mSections.get(location[0]);
        View header = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.results_list_section, parent, false);
        ((TextView) header.findViewById(R.id.results_list_section_title)).setText(section.RaceName);
        ((TextView) header.findViewById(R.id.results_list_section_state)).setText(
                mClosedSections.contains(section) ? R.string.results_section_open : R.string.results_section_close);

        header.setOnClickListener(v -> {
            if (!mClosedSections.remove(section)) {
                mClosedSections.add(section);
            }
            notifyDataSetChanged();
            EventBus.getDefault().post(new ResultsSectionClickEvent(section.ResultsUrl));
        });
        return header;
    }
}

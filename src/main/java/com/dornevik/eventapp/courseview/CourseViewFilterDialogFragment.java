package com.dornevik.eventapp.courseview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.ui.adapters.CourseViewFilterAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;

/**
 * Lets the user toggle which marker types are shown. occupyList must be called before the dialog
 * is created, since mAdapter and mListener are only set there; without it the dialog closes.
 */
public class CourseViewFilterDialogFragment extends DialogFragment {

    public interface FilterDialogInterface {
        /**
         * Receives the adapter's map of marker type to enabled flag.
         */
        public void onFilterDialogDismissed(HashMap<Integer, Boolean> markersEnabled);
    }

    private CourseViewFilterAdapter mAdapter;
    private FilterDialogInterface mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored by the system after the process ended, occupyList never ran: nothing to show
        if (mAdapter == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.course_view_filter_fragment, null);
        // Keeps mAdapter and mListener across configuration changes, as they are not restored from
        // arguments.
        setRetainInstance(true);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_event_course_view_filter));
        ListView mListView = (ListView) v.findViewById(R.id.course_view_filter_fragment_list);
        mListView.setAdapter(mAdapter);
        Button btnDone = (Button) v.findViewById(R.id.btn_course_view_filter_done);
        final Button btnSelectAll = (Button) v.findViewById(R.id.btn_course_view_filter_select_all);

        final int selectAll = R.string.event_course_map_filter_select_all;
        final int selectNone = R.string.event_course_map_filter_select_none;

        // Offers "select all" while any type is off; an empty map shows "select none".
        btnSelectAll.setText(mAdapter.getHashMap().containsValue(false) ? getString(selectAll) : getString(selectNone));

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button b = (Button) view;
                // The current label decides the action, so the label and the selection stay in
                // step.
                boolean isSelectAll = b.getText().equals(getString(selectAll));
                mAdapter.selectAll(isSelectAll);
                b.setText(isSelectAll ? getString(selectNone) : getString(selectAll));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_Animated_theme);
        return builder.setView(v).show();
    }


    public void occupyList(FilterDialogInterface listener,
                              Context context,
                              HashMap<Integer, Boolean> oldHashMap,
                              ArrayList<EventRacesModel.PointOfInterestSummary> allPoisForCurrentTrack){
        // Start with a new dictionary.
        HashMap<Integer, Boolean> markersEnabledDictionaryForAdapter = new HashMap<>();

        // If we have markers
        if (allPoisForCurrentTrack != null && allPoisForCurrentTrack.size() != 0) {
            // Either read the old dictionary
            if (oldHashMap != null) {
                // Only reached when the track has points; otherwise the map starts empty even if
                // an old one is passed. The old map is used as is, not copied, so the removals
                // below also change the caller's map.
                markersEnabledDictionaryForAdapter = oldHashMap;
            } else { // Or fill it up, so we get one that's initialized with true for every marker we have
                for (EventRacesModel.PointOfInterestSummary pointOfInterestSummary : allPoisForCurrentTrack) {
                    // Keys are marker types, so several points of one type share a single entry.
                    markersEnabledDictionaryForAdapter.put(pointOfInterestSummary.Type, true);
                }
            }
        }

        // And however made the dictionary remove types we don't want displayed in the filter
        markersEnabledDictionaryForAdapter.remove(Integer.valueOf(202));
        markersEnabledDictionaryForAdapter.remove(Integer.valueOf(101));
        markersEnabledDictionaryForAdapter.remove(Integer.valueOf(201));

        // Get the filter Adapter
        mAdapter = new CourseViewFilterAdapter(context, markersEnabledDictionaryForAdapter);
        mListener = listener;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, not only Done; mListener is null unless occupyList ran.
        mListener.onFilterDialogDismissed(mAdapter.getHashMap());
        super.onDismiss(dialog);
    }

}

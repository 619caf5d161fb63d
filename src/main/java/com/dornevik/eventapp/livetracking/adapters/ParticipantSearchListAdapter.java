/*
 * Shows participant registrations as RecyclerView rows with a name and a description, and reports
 * which row was tapped. Rows are inflated from a fixed layout and bound by position from a list
 * the adapter holds by reference. The click listener receives only the row's layout position, so
 * callers map it back through getItem or getParticipants. Replacing the list through
 * setParticipants or clear redraws every row.
 */
package com.dornevik.eventapp.livetracking.adapters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.Registration;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.projectx.events.R;

public class ParticipantSearchListAdapter extends RecyclerView.Adapter<ParticipantSearchListAdapter.SearchViewHolder> {

    @NonNull
    private List<Registration> mParticipants = new ArrayList<>();

    private final SearchListClickListener listener;

    /**
     * The given list is stored as is, not copied, so later changes by the caller show up in the
     * adapter without a notify call.
     */
    public ParticipantSearchListAdapter(List<Registration> participants, SearchListClickListener listener) {
        this.mParticipants = participants;
        this.listener = listener;
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SearchViewHolder(
                LayoutInflater.from(parent.getContext())
                .inflate(R.layout.live_tracking_search_row, parent, false));
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        Registration participant = mParticipants.get(position);
        // Null entries are skipped, and their row's views are left unchanged.
        if (participant != null) {
            holder.racerName.setText(participant.DisplayName);
            holder.racerDescription.setText(participant.Description);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when rows are inserted or removed ahead of
        // it.
        return position;
    }

    @Override
    public int getItemCount() {
        return mParticipants.size();
    }

    @Nullable
    public Registration getItem(int position) {
        // An empty list gives null; any other position is passed straight to the list.
        return mParticipants.isEmpty() ? null : mParticipants.get(position);
    }

    public List<Registration> getParticipants() {
        return mParticipants;
    }

    public void clear() {
        mParticipants = new ArrayList<>();
        notifyDataSetChanged();
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder {

        private final TextView racerName;
        private final TextView racerDescription;

        public SearchViewHolder(View itemView) {
            super(itemView);
            racerName = (TextView) itemView.findViewById(R.id.start_participant_search_name);
            racerDescription = (TextView) itemView.findViewById(R.id.start_participant_search_description);

            // getLayoutPosition is read at click time, so the listener gets the row's current
            // position rather than the one it was bound at.
            itemView.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onItemClick(getLayoutPosition());
                }
            });
        }
    }

    public void setParticipants(List<Registration> arrayList) {
        mParticipants = arrayList;
        notifyDataSetChanged();
    }

    public interface SearchListClickListener{
        void onItemClick(int position);
    }
}

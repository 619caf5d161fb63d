/*
 * Feeds a leaderboard list from a RaceResults object, binding one row per participant result in
 * list order and reusing rows through a ViewHolder kept in each view's tag. getView shows the
 * position, the name, the bib and country, either the display time or a short status label, and a
 * marker when positions are skipped relative to the row above. insert adds a live result into the
 * same list that rows are read from, keeps it ordered by overall position and ignores bib tags
 * already shown. It then calls notifyDataSetChanged so the list redraws.
 */
package com.dornevik.eventapp.results;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.results.ParticipantResult;
import com.dornevik.eventapp.api.models.results.RaceResults;

import java.util.List;

import nl.jalnedex.projectx.events.R;

public class ResultsAdapter extends BaseAdapter {

    /**
     * Stored as passed in. insert changes its Results list in place, and every count and row
     * lookup reads that list directly.
     */
    private final RaceResults mResults;
    private final LayoutInflater mInflater;

    public ResultsAdapter(Context context, RaceResults results) {

        mResults = results;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {

        return mResults.Results.size();
    }

    @Override
    public Object getItem(int position) {

        return mResults.Results.get(position);
    }

    public long getItemId(int position) {

        // Row ids are simply positions, so they shift whenever insert adds a result above a row.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ParticipantResult item = mResults.Results.get(position);
        ParticipantResult previousItem = null;
        if (position > 0) {
            previousItem = mResults.Results.get(position - 1);
        }

        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.leaderboard_list_item, null);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions above 100 get a wrap-content width so longer numbers fit. Other rows go back
        // to the width the layout declared, captured in the ViewHolder, because a recycled view
        // may still carry the wider setting.
        if (item.OverallPosition > 100)
            holder.lblPosition.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        else
            holder.lblPosition.getLayoutParams().width = holder.lblPositionWidth;
        // Changing the layout params object in place does not by itself trigger a new layout pass,
        // so one is requested here.
        holder.lblPosition.requestLayout();

        holder.lblPosition.setText(String.format("%s", item.OverallPosition));
        holder.lblName.setText(item.Registration.DisplayName);
        // A null validity is treated like Ok and shows the display time. DidNotFinish,
        // DidNotStart, Disqualified and MightNotFinish each show a short status label instead.
        if(item.Validity != null && item.Validity != ParticipantResult.ValidityStatus.Ok) {
            // Handle this special case(s) differently
            if(item.Validity == ParticipantResult.ValidityStatus.DidNotFinish) {
                holder.lblTime.setText(R.string.event_timing_live_tracking_participant_state_did_not_finish_short);
            } else if(item.Validity == ParticipantResult.ValidityStatus.DidNotStart) {
                holder.lblTime.setText(R.string.event_timing_live_tracking_participant_state_did_not_start_short);
            } else if(item.Validity == ParticipantResult.ValidityStatus.Disqualified) {
                holder.lblTime.setText(holder.view.getResources().getString(R.string.event_timing_live_tracking_participant_state_disqualified_short));
            } else if(item.Validity == ParticipantResult.ValidityStatus.MightNotFinish) {
                holder.lblTime.setText(R.string.event_timing_live_tracking_participant_state_might_not_finish_short);
            }
        } else {
            holder.lblTime.setText(item.DisplayTime);
        }

        // The text is "Bib: " plus the bib tag. When a country code exists, a separator built from
        // an HTML entity and the code are appended.
        holder.lblDescription.setText(item.Registration.CountryCode == null ? "Bib: " + item.Registration.Bibtag : "Bib: " + item.Registration.Bibtag + " " + Html.fromHtml("&#8226;") + " " + item.Registration.CountryCode);

        // Marks a jump in positions relative to the previous row. Positions 5 then 8 differ by 3,
        // so the indicator shows; 5 then 6, or a tie, hides it. The first row never shows it.
        if (previousItem != null && item.OverallPosition - previousItem.OverallPosition > 1) {
            holder.imgPositionGapIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.imgPositionGapIndicator.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Returns the race id
     */
    public Integer getRaceId() {

        return mResults.RaceId;
    }

    /**
     * Adds one live result while keeping Results ordered by OverallPosition. A bib tag that is
     * already listed makes this a no-op.
     */
    public void insert(ParticipantResult newResult) {
        List<ParticipantResult> currentlyShownResults = mResults.Results;

        // First check if the participant is already in the list
        for (ParticipantResult currentlyShownResult:currentlyShownResults)
        {
            if(newResult.Registration.Bibtag.equals(currentlyShownResult.Registration.Bibtag))
                return;
            // Inside -> Do nothing
        }

        // Else we have to insert the position at the correct position
        if(currentlyShownResults.isEmpty())
        {
            mResults.Results.add(newResult);
            notifyDataSetChanged();
            return;
        }

        // Walks adjacent pairs and inserts at the first pair whose positions bracket the new one.
        // With positions [1, 3, 7] and a new 5, the pair (1, 3) fails and (3, 7) matches, so 5
        // goes in at index 2. Reaching the last element, where no second item exists, appends the
        // result; a single-element list appends straight away.
        for(int i = 0; i< currentlyShownResults.size(); i++) // Do NOT use an iterator, you have the change the list
        {
            ParticipantResult firstResultInList = currentlyShownResults.get(i);

            ParticipantResult secondResultInList = null;

            // Check if lowest position or the end of the list
            if(currentlyShownResults.size() > i+1)
                secondResultInList = currentlyShownResults.get(i+1);

            if(secondResultInList == null) // It's the end of the list
            {
                mResults.Results.add(newResult); // Add it at the end!
                notifyDataSetChanged();
                return;
            }

            // Both bounds are inclusive, so a new result tied with the second entry of a pair goes
            // in just before it. With [1, 3, 7], a new 3 lands at index 1.
            if(newResult.OverallPosition >= firstResultInList.OverallPosition
                    && newResult.OverallPosition <= secondResultInList.OverallPosition) // The position is between 2 participants
            {
                // If the above statements come false, check next participant,
                // the second participant is to be replaced by the first getting checked next loop
                mResults.Results.add(i+1, newResult); // Add just before the second participant
                notifyDataSetChanged();
                return;
            }
        }

        // If the above statements didn't do anything for whatever reason,
        // just don't do anything with the request.
    }

    static class ViewHolder {

        TextView lblPosition;
        TextView lblName;
        TextView lblDescription;
        TextView lblTime;
        ImageView imgPositionGapIndicator;
        View view;
        int lblPositionWidth;

        public ViewHolder(View view) {

            this.view = view;
            imgPositionGapIndicator = (ImageView) view.findViewById(R.id.position_gap_indicator);
            lblPosition = (TextView) view.findViewById(R.id.leaderboard_list_position);
            // Captured once from the freshly inflated layout so getView can restore it after
            // setting WRAP_CONTENT for large positions.
            lblPositionWidth = lblPosition.getLayoutParams().width;
            lblName = (TextView) view.findViewById(R.id.leaderboard_list_name);
            lblDescription = (TextView) view.findViewById(R.id.leaderboard_list_description);
            lblTime = (TextView) view.findViewById(R.id.leaderboard_list_time);

        }
    }
}

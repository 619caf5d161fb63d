/*
 * Backs a ListView of leaderboard positions that mixes ranked entries with section header rows.
 * setData stores the timeline and, depending on the mode, inserts header placeholders directly
 * into the model's Positions list before notifying observers. getCount, getItem and getView all
 * read that same changed list. Each row's view type comes from the item's getItemType(): type 1 is
 * inflated as an entry row and any other type as a header. View holders kept in the row tags let
 * recycled rows skip repeated view lookups.
 */
package com.dornevik.eventapp.leaderboard;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.leaderboards.Leaderboard;
import com.dornevik.eventapp.api.models.leaderboards.LeaderboardPosition;
import com.dornevik.eventapp.api.models.leaderboards.LeaderboardTimeline;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;

public class LeaderboardAdapter extends BaseAdapter {
    private final Context mContext;
    private LeaderboardTimeline mLeaderboard;
    private final LayoutInflater mInflater;
    /**
     * Integer value of a LeaderboardMode; modes other than GroupedPerTimeline and Simplified
     * insert no headers.
     */
    private int displayMode;

    public LeaderboardAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Headers go into leaderboard.Positions itself rather than a copy, so the caller's model
     * changes too.
     */
    public void setData(int mode, LeaderboardTimeline leaderboard) {
        mLeaderboard = leaderboard;
        displayMode = mode;

        if (displayMode == Leaderboard.LeaderboardMode.GroupedPerTimeline.getValue()) {
            setGroupedData(leaderboard);
        } else if (displayMode == Leaderboard.LeaderboardMode.Simplified.getValue()) {
            setSimplifiedData(leaderboard);
        }

        notifyDataSetChanged();
    }

    /**
     * With timeline names A, A, B the list becomes [hA, A, A, hB, B]: each insert at i pushes the
     * current item to i+1, where its name now matches lastKnownTimelineName. Items with a null
     * name are skipped and leave lastKnownTimelineName unchanged.
     */
    private void setGroupedData(LeaderboardTimeline model) {
        String lastKnownTimelineName = "";
        // This is the same list as model.Positions, so the loop bound grows with each insertion
        // and later items shift right.
        List<LeaderboardPosition> positionsSource = model.Positions;
        for (int i = 0; i < positionsSource.size(); i++) {
            LeaderboardPosition leaderboardPosition = positionsSource.get(i);
            if (leaderboardPosition.LastTimelineName != null && !leaderboardPosition.LastTimelineName.equals(lastKnownTimelineName)) {
                LeaderboardPosition section = new LeaderboardPosition();
                section.LastTimelineName = leaderboardPosition.LastTimelineName;
                section.isSection = true;
                model.Positions.add(i, section);
                lastKnownTimelineName = leaderboardPosition.LastTimelineName;
            }
        }
    }

    /**
     * Inserts one untitled header before the first NotYetPassed position; for example, [passed,
     * passed, notYet] gets the header at index 2. If no position qualifies, nothing is inserted.
     */
    private void setSimplifiedData(LeaderboardTimeline model) {
        int positionToInsertSectionHeader = -1;
        List<LeaderboardPosition> positionsSource = model.Positions;
        for (int i = 0; i < positionsSource.size(); i++) {
            LeaderboardPosition leaderboardPosition = positionsSource.get(i);
            if(leaderboardPosition.NotYetPassed) {
                positionToInsertSectionHeader = i;
                break;
            }
        }
        if (positionToInsertSectionHeader != -1) {
            LeaderboardPosition section = new LeaderboardPosition();
            section.isSection = true;
            model.Positions.add(positionToInsertSectionHeader, section);
        }
    }

    @Override
    public int getCount() {
        // Returns 0 for a missing timeline, a null list or an empty list.
        return mLeaderboard != null && mLeaderboard.Positions != null && !mLeaderboard.Positions.isEmpty() ? mLeaderboard.Positions.size() : 0;

    }

    @Override
    public LeaderboardPosition getItem(int position) {
        return mLeaderboard != null ? mLeaderboard.Positions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LeaderboardPosition leaderboardNode = mLeaderboard.Positions.get(position);
        SectionViewHolder sectionHolder;
        ViewHolder entryHolder;
        View view;

        // View type 1 is a regular entry, anything else is a section header
        if (getItemViewType(position) == 1) {
            if (convertView == null) {
                view = mInflater.inflate(R.layout.leaderboard_list_item, parent, false);
                entryHolder = new ViewHolder(view);
                view.setTag(entryHolder);
            } else {
                view = convertView;
                entryHolder = (ViewHolder) view.getTag();
            }

            entryHolder.lblName.setText(leaderboardNode.Registration.DisplayName);
            // Shows "Bib: " plus the bib tag, and when a country code is present appends it after
            // a bullet built from the HTML entity.
            entryHolder.lblDescription.setText(leaderboardNode.Registration.CountryCode == null ? "Bib: " + leaderboardNode.Registration.Bibtag : "Bib: " + leaderboardNode.Registration.Bibtag + " " + (Html.fromHtml("&#8226;")) + " " + leaderboardNode.Registration.CountryCode);
            // The leader shows absolute time. Everyone else shows "+" and the gap, truncated to
            // whole seconds by the long cast, so a DiffInS of 12.7 shows 12 seconds.
            if (leaderboardNode.Rank == 1)
                entryHolder.lblTime.setText(RunDataFormatter.secondesToDisplay(leaderboardNode.TimeInS, false));
            else
                entryHolder.lblTime.setText("+" + RunDataFormatter.secondesToDisplay((long) leaderboardNode.DiffInS.doubleValue(), false));
            entryHolder.lblPosition.setText(String.format("%s", leaderboardNode.Rank));

            // Both branches set the background and the text colour, because a recycled row would
            // otherwise keep the previous row's styling.
            if(leaderboardNode.NotYetPassed){
                entryHolder.lblPosition.setBackgroundDrawable(mContext.getResources().getDrawable((com.sybelix.trainingplans.R.drawable.circle_light_background)));
                entryHolder.lblPosition.setTextColor(mContext.getResources().getColor(nl.jalnedex.core.R.color.sportHiveGrey));
            }
            else{
                entryHolder.lblPosition.setBackgroundDrawable(mContext.getResources().getDrawable((R.drawable.expandable_badge_circle)));
                entryHolder.lblPosition.setTextColor(mContext.getResources().getColor(nl.sybelix.common.R.color.text_primary_light));
            }
        } else {
            if (convertView == null) {
                view = mInflater.inflate(R.layout.leaderboard_list_section, parent, false);
                sectionHolder = new SectionViewHolder(view);
                view.setTag(sectionHolder);
            } else {
                view = convertView;
                sectionHolder = (SectionViewHolder) view.getTag();
            }

            if (displayMode == Leaderboard.LeaderboardMode.Simplified.getValue()) {
                // Simplified mode has a single header, titled from the timeline's distance from
                // start with at most one decimal.
                sectionHolder.lblTitle.setText("Not yet passed " + RunDataFormatter.getFormattedDistanceInKmOrMile(mLeaderboard.DistanceFromStartInMeters, true, new DecimalFormat("#.#", new DecimalFormatSymbols())));
            } else if(displayMode == Leaderboard.LeaderboardMode.GroupedPerTimeline.getValue()) {
                // Grouped headers carry the timeline name copied into them by setGroupedData.
                sectionHolder.lblTitle.setText(leaderboardNode.LastTimelineName);
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires getItemViewType to return values from 0 up to this count minus one, so
        // getItemType must stay within 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        LeaderboardPosition item = getItem(position);
        return item.getItemType();
    }

    /**
     * Stored as the row's tag and cast back when the row is recycled; ListView only reuses a view
     * for a position of the same view type.
     */
    static class ViewHolder {
        View view;
        TextView lblPosition;
        TextView lblName;
        TextView lblDescription;
        TextView lblTime;

        public ViewHolder(View view) {
            this.view = view;
            lblPosition = (TextView) view.findViewById(R.id.leaderboard_list_position);
            lblName = (TextView) view.findViewById(R.id.leaderboard_list_name);
            lblDescription = (TextView) view.findViewById(R.id.leaderboard_list_description);
            lblTime = (TextView) view.findViewById(R.id.leaderboard_list_time);
        }
    }

    static class SectionViewHolder {
        View view;
        TextView lblTitle;

        public SectionViewHolder(View view) {
            this.view = view;
            lblTitle = (TextView) view.findViewById(R.id.leaderboard_list_section_text);
        }
    }

    /**
     * Replaces the model with a fresh timeline, so getCount returns 0 as long as its Positions
     * list is null or empty.
     */
    public void emptyData(){
        mLeaderboard = new LeaderboardTimeline();
        notifyDataSetChanged();
    }
}

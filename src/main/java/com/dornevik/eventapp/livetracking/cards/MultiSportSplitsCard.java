/*
 * Builds a vertical list of rows for a multisport race and rebuilds it completely on every
 * loadView. Each transition leg becomes a single text row showing its live duration. Each other
 * leg becomes a container holding the sport icon and one row per split recorded in that leg. The
 * rows are taken from the live position's split list in order, and each split's speed is formatted
 * with the sport of the previous split's leg. On devices using 12-hour time, the icon column and
 * the passing-time column are widened to the larger dimension so that the two line up.
 */
package com.dornevik.eventapp.livetracking.cards;

import android.content.Context;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.livetracking.models.LegSummary;
import com.dornevik.eventapp.livetracking.models.LiveLegSummary;
import com.dornevik.eventapp.livetracking.models.LiveRacePosition;
import com.dornevik.eventapp.livetracking.models.SplitSummary;
import com.dornevik.eventapp.livetracking.models.SportType;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.util.DateUtil;
import nl.sybelix.common.util.StringUtil;

public class MultiSportSplitsCard extends LinearLayout {
    public MultiSportSplitsCard(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Nothing changes when there is no live position. Otherwise all rows are removed and added
     * again in the order of event.legs, skipping null legs. event must be non-null.
     */
    public void loadView(EventRacesModel.EventRaceSummary event, LiveRacePosition liveRacePosition) {
        if (liveRacePosition == null || liveRacePosition.position == null) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // TODO maybe reuse views instead of removing all?
        removeAllViews();

        // Transitions are numbered from 1 in leg order. For example, the second transition leg is
        // labelled 2, whatever legs lie between the two.
        int currentTransitionNumber = 1;

        for (LegSummary leg : event.legs) {
            if (leg == null) {
                continue;
            }
            // Only transition rows use this live leg; other legs read their splits from
            // liveRacePosition instead.
            LiveLegSummary liveLegSummary = liveRacePosition.getLegById(leg.Id);
            if (leg.sportType == SportType.TRANSITION) {
                addTransitionRow(liveLegSummary, currentTransitionNumber++, inflater);
            } else {
                addLegRow(leg, event, liveRacePosition, inflater);
            }
        }
    }

    /**
     * While the duration is 0, the row shows the "no time" string in the secondary colour.
     * Otherwise it shows the duration formatted by secondesToDisplay, in the primary colour.
     */
    private void addTransitionRow(LiveLegSummary liveLeg, int transitionNumber, LayoutInflater inflater) {
        // This view is passed as the parent so the row gets its layout params, but with
        // attachToRoot false; the row is added explicitly at the end.
        View row = inflater.inflate(R.layout.timing_card_multi_sport_splits_transition_row, this, false);
        String transitionText;
        if (liveLeg.durationInS == 0)
            transitionText = StringFormatter.fromResource(getContext(), R.string.event_timing_card_multisport_splits_transition_no_time)
                    .with("number", transitionNumber).format();
        else
            transitionText = StringFormatter.fromResource(getContext(), R.string.event_timing_card_multisport_splits_transition_with_time)
                    .with("number", transitionNumber)
                    .with("time", RunDataFormatter.secondesToDisplay(liveLeg.durationInS, false)).format();

        TextView transitionTextView = row.findViewById(R.id.text_view);
        transitionTextView.setText(transitionText);
        transitionTextView.setTextColor(liveLeg.durationInS != 0 ?
                getContext().getResources().getColor(nl.sybelix.common.R.color.text_primary_dark) :
                getContext().getResources().getColor(nl.sybelix.common.R.color.text_secondary_dark));
        addView(row);
    }

    /**
     * The whole leg row is left out while the live position has no splits, so until then only
     * transition rows appear.
     */
    private void addLegRow(LegSummary leg, EventRacesModel.EventRaceSummary event, LiveRacePosition liveRacePosition, LayoutInflater inflater) {
        if (!liveRacePosition.hasSplits()) {
            return;
        }
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.event_timing_card_multisport_splits_leg_container, this, false);
        // The icon column is widened to the same dimension as the passing-time column in the split
        // rows, keeping the two aligned in 12-hour format.
        if (!DateFormat.is24HourFormat(getContext())) {
            View sportImageView = row.findViewById(R.id.sport_image_view);
            ViewGroup.LayoutParams params = sportImageView.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.multisport_splits_card_passing_time_text_view_width_big);
            sportImageView.setLayoutParams(params);
        }
        addView(row);

        ViewGroup container = row.findViewById(R.id.container);

        ImageView imageView = row.findViewById(R.id.sport_image_view);
        imageView.setImageResource(leg.sportType.getIconResId());

        // insideLegWithId turns true at the first split of this leg. After that, the first split
        // from another leg ends the scan, and it is appended only if its leg is a transition. For
        // example, the splits swim1, swim2, T1, bike1 give the swim leg the rows swim1, swim2 and
        // T1.
        boolean insideLegWithId = false;
        SplitSummary prevSplit = null;
        for (int i = 0; i < liveRacePosition.splits.size(); i++) {
            SplitSummary split = liveRacePosition.splits.get(i);
            // the speed of a split is formatted with the sport type of the leg of the previous split
            SportType splitSportType = SportType.TRANSITION;
            // The first split has no previous split, and so does a split whose previous leg is not
            // found. Both keep the TRANSITION sport for formatting.
            if (prevSplit != null) {
                LegSummary splitLegSummary = event.getLegById(prevSplit.LegId);
                if (splitLegSummary != null) {
                    splitSportType = splitLegSummary.sportType;
                }
            }
            if (split.LegId == leg.Id) {
                insideLegWithId = true;
                container.addView(makeLegSplitRow(inflater, split, splitSportType));
            } else if (insideLegWithId) {
                LegSummary splitLegSummary = event.getLegById(split.LegId);
                if (splitLegSummary != null && splitLegSummary.sportType == SportType.TRANSITION) {
                    container.addView(makeLegSplitRow(inflater, split, splitSportType));
                }
                break;
            }
            // prevSplit is updated for every split scanned, including splits of other legs. So the
            // first split of this leg is formatted with the sport of the preceding leg.
            prevSplit = split;
        }
    }

    /**
     * The shown time is the first non-zero value among legTimeFromStartInS, TimeFromStartInS and
     * EstimatedTimeInS. When all three are zero, a split at distance 0 shows 00:00:00 and any
     * other split shows nothing.
     */
    private ViewGroup makeLegSplitRow(LayoutInflater inflater, SplitSummary split, SportType splitSportType) {
        // The row is inflated without a parent, so the container's default layout params apply
        // when it is added.
        ViewGroup convertView = (ViewGroup) inflater.inflate(R.layout.event_timing_card_multisport_splits_leg_row, null, false);
        String legTime = "";
        if (split.legTimeFromStartInS != 0)
            legTime = RunDataFormatter.secondesToDisplay(split.legTimeFromStartInS, true);
        else if (split.TimeFromStartInS != 0)
            legTime = RunDataFormatter.secondesToDisplay(split.TimeFromStartInS, true);
        else if (split.EstimatedTimeInS != 0)
            legTime = RunDataFormatter.secondesToDisplay(split.EstimatedTimeInS, true);
        else if (split.DistanceFromStartInM == 0)
            legTime = "00:00:00";

        // The actual passing time is preferred over the estimate, and either is formatted as hours
        // and minutes in the device's time format.
        String timeOfPassing = "";
        if (split.TimeOfPassingInUtc != null)
            timeOfPassing = DateUtil.getDeviceTimeFormatHoursMinutes(getContext()).format(split.TimeOfPassingInUtc);
        else if (split.EstimatedTimeOfPassingUtc != null)
            timeOfPassing = DateUtil.getDeviceTimeFormatHoursMinutes(getContext()).format(split.EstimatedTimeOfPassingUtc);

        // Speed stays empty when Speed is 0; otherwise the chosen sport type formats it.
        SpannableString speed = new SpannableString("");
        if (split.Speed != 0) {
            speed = splitSportType.formatSpeed(split.Speed);
        }

        TextView textViewLegTime = convertView.findViewById(R.id.leg_time_text_view);
        TextView textViewPassingTime = convertView.findViewById(R.id.passing_time_text_view);
        TextView textViewSpeed = convertView.findViewById(R.id.speed_text_view);
        TextView textViewStatus = convertView.findViewById(R.id.status_text_view);
        TextView textViewName = convertView.findViewById(R.id.name_text_view);
        if (!DateFormat.is24HourFormat(getContext())) {
            ViewGroup.LayoutParams params = textViewPassingTime.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.multisport_splits_card_passing_time_text_view_width_big);
            textViewPassingTime.setLayoutParams(params);
        }

        // The status replaces the time and speed only when a status exists and neither measured
        // time is set. A split with only an estimated time and a status therefore shows the
        // status.
        boolean isStatusVisible = StringUtil.isNotNullOrEmpty(split.Status) && split.legTimeFromStartInS == 0 && split.TimeFromStartInS == 0;
        if (isStatusVisible) {
            textViewLegTime.setVisibility(GONE);
            textViewSpeed.setVisibility(GONE);
            textViewStatus.setVisibility(VISIBLE);
            textViewStatus.setText(split.Status);
        } else {
            textViewStatus.setVisibility(GONE);
            textViewLegTime.setText(legTime);
            textViewPassingTime.setText(timeOfPassing);
            textViewSpeed.setText(speed);
        }
        // Splits not yet passed are drawn at half opacity, whether their values are measured or
        // estimated.
        float alpha = split.Passed ? 1.0f : 0.5f;

        textViewLegTime.setAlpha(alpha);
        textViewSpeed.setAlpha(alpha);
        textViewPassingTime.setAlpha(alpha);

        // The passing time is set in both branches, so rows that show a status also show it.
        textViewPassingTime.setText(timeOfPassing);

        textViewName.setText(split.Name);

        return convertView;
    }
}

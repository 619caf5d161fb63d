/*
 * Builds a vertical list of split rows for one sport, either from live tracking data or from final
 * split results. Each row is inflated separately and added to a holder inside the card, with a
 * header first and a thin separator after every row. Reloading clears the holder, so rows never
 * pile up. The live path reads the current model's split list and participant state, shows actual,
 * estimated or status text per split, and picks speed or pace from the race's sport type. The
 * results path shows only distance, net time and speed.
 */
package com.dornevik.eventapp.livetracking.cards;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.results.SplitResult;
import com.dornevik.eventapp.livetracking.Constants;
import com.dornevik.eventapp.livetracking.helpers.EventRacesHelper;
import com.dornevik.eventapp.livetracking.models.LiveRacePosition;
import com.dornevik.eventapp.livetracking.models.ParticipantSummary;
import com.dornevik.eventapp.livetracking.models.SplitSummary;
import com.dornevik.eventapp.livetracking.models.SportType;

import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.util.DateUtil;
import nl.sybelix.common.util.StringUtil;

public class SingleSportSplitsCard extends FrameLayout {

    /**
     * Holds the live model last passed to loadView. getLiveListItem reads its splits and position
     * state, so it must be set before live rows are built.
     */
    private LiveRacePosition mModel;
    private final Activity mParentActivity;
    private EventApp mApp;
    private SportType mSportType;

    /**
     * Only inflates the layout. Rows appear once the public loadView is called with a position
     * model, and that call also replaces the model given here.
     */
    public SingleSportSplitsCard(EventApp app, Activity context, LiveRacePosition positionModel, SportType sportType) {
        super(context);
        mApp = app;
        mParentActivity = context;
        mModel = positionModel;
        mSportType = sportType;
        inflate(mParentActivity, R.layout.timing_card_splits, this);

    }

    /**
     * Results variant that builds the rows at once from the final splits and leaves mModel null,
     * so only the results row builder runs for this card.
     */
    public SingleSportSplitsCard(EventApp app, Activity context, List<SplitResult> splitResults, SportType sportType) {
        super(context);
        mSportType = sportType;
        mApp = app;
        mParentActivity = context;
        inflate(mParentActivity, R.layout.timing_card_splits, this);

        loadView(splitResults);
    }

    /**
     * Adds the column header and a separator. The passing-time label is shown only for live data,
     * matching the rows, which hide chip time in results mode. Cycling always labels the column
     * speed; other sports follow the user's pace setting.
     */
    private void addHeaderView(LinearLayout splitHolder, boolean useChipTime, LiveRacePosition liveRacePosition) {
        View mListHeader = LayoutInflater.from(mParentActivity).inflate(R.layout.live_tracking_detail_list_header, null);
        mListHeader.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(nl.sybelix.common.R.dimen.list_item_height)));
        mListHeader.findViewById(R.id.live_tracking_detail_list_header_passing_time).setVisibility(useChipTime ? View.VISIBLE : View.GONE);

        String speedOrPaceLbl;
        if (mSportType == SportType.CYCLING) {
            speedOrPaceLbl = mParentActivity.getString(nl.sybelix.common.R.string.speed);
        } else if (mApp.getSettings().showSnelheidInPace()) {
            speedOrPaceLbl = mParentActivity.getString(nl.sybelix.common.R.string.pace);
        } else {
            speedOrPaceLbl = mParentActivity.getString(nl.sybelix.common.R.string.speed);
        }
        ((TextView) mListHeader.findViewById(R.id.live_tracking_detail_list_header_speed_or_pace)).setText(speedOrPaceLbl);

        splitHolder.addView(mListHeader);
        splitHolder.addView(getSeperator());
    }

    /**
     * Rebuilds the live list: the header, then one row and separator per split in model order,
     * then a disclaimer footer. A null model keeps whatever rows are already shown.
     */
    public void loadView(LiveRacePosition participantPositionModel) {
        mModel = participantPositionModel;
        if (mModel != null) {
            LinearLayout splitHolder = (LinearLayout) findViewById(R.id.card_splits_split_holder);
            // Clears rows from a previous load, so repeated live updates replace the list rather
            // than append to it.
            splitHolder.removeAllViews();
            addHeaderView(splitHolder, true, participantPositionModel);

            for (int i = 0; i < mModel.splits.size(); i++) {
                SplitSummary summary = mModel.splits.get(i);
                splitHolder.addView(getLiveListItem(summary, i, participantPositionModel));
                splitHolder.addView(getSeperator());

            }

            View mListFooter = LayoutInflater.from(mParentActivity).inflate(R.layout.live_tracking_list_footer_disclaimer, null);
            splitHolder.addView(mListFooter);
        }
    }

    /**
     * Results rows are built in list order with no footer; an empty list leaves just the header
     * and its separator.
     */
    private void loadView(List<SplitResult> mResultSplits) {
        LinearLayout splitHolder = (LinearLayout) findViewById(R.id.card_splits_split_holder);
        splitHolder.removeAllViews();
        addHeaderView(splitHolder, false, null);

        for (int i = 0; i < mResultSplits.size(); i++) {
            SplitResult summary = mResultSplits.get(i);
            splitHolder.addView(getResultListItem(summary));
            splitHolder.addView(getSeperator());
        }
    }

    private View getResultListItem(SplitResult splitResult) {
        View listItem = LayoutInflater.from(mParentActivity).inflate(R.layout.live_tracking_detail_list_item, null);

        TextView splitDistance = ((TextView) listItem.findViewById(R.id.live_tracking_detail_split_distance));
        TextView splitChipTime = ((TextView) listItem.findViewById(R.id.live_tracking_detail_split_time));
        TextView splitNettoTime = ((TextView) listItem.findViewById(R.id.live_tracking_detail_split_netto_time));
        TextView averageSpeed = ((TextView) listItem.findViewById(R.id.live_tracking_detail_speed));

        // Hide chip time since there's none
        splitChipTime.setVisibility(View.GONE);

        splitDistance.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(splitResult.DistanceInM, true, Constants.ONE_DECIMAL_FORMAT));
        splitNettoTime.setText(RunDataFormatter.secondesToDisplay(splitResult.TimeInS, true));

        // Cycling shows plain speed, while other sports use the formatter that may produce pace. A
        // speed of zero or less leaves the cell blank instead of showing a zero figure.
        String speed = mSportType == SportType.CYCLING ? RunDataFormatter.getFormattedSpeedNoPace(splitResult.SpeedInKmH, true, false) : RunDataFormatter.getFormattedSpeed(splitResult.SpeedInKmH, true, false);
        averageSpeed.setText(splitResult.SpeedInKmH > 0 ? speed : "");

        return listItem;
    }

    private View getLiveListItem(SplitSummary summary, int index, LiveRacePosition liveRacePosition) {
        View listItem = LayoutInflater.from(mParentActivity).inflate(R.layout.live_tracking_detail_list_item, null);

        TextView splitDistance = ((TextView) listItem.findViewById(R.id.live_tracking_detail_split_distance));
        TextView splitChipTime = ((TextView) listItem.findViewById(R.id.live_tracking_detail_split_time));
        TextView splitNettoTime = ((TextView) listItem.findViewById(R.id.live_tracking_detail_split_netto_time));
        TextView averageSpeed = (TextView) listItem.findViewById(R.id.live_tracking_detail_speed);

        // The label is the split name if there is one, otherwise its distance. A distance of zero
        // is shown only for the first split, so the start reads as 0 while a later split with no
        // distance stays blank.
        if (summary.Name != null) {
            splitDistance.setText(summary.Name);
        } else if (summary.DistanceFromStartInM > 0 || index == 0) {
            splitDistance.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(summary.DistanceFromStartInM, true, Constants.ONE_DECIMAL_FORMAT));
        } else {
            splitDistance.setText("");
        }

        // The timing columns are filled unless the split carries a status text and has not been
        // passed; in that case the status alone is shown instead.
        if (!StringUtil.isNotNullOrEmpty(summary.Status) || summary.Passed) {

            // A recorded split has an elapsed time or a real passing clock time. The elapsed time
            // goes in the net column, and the real clock time, when present, overwrites the chip
            // column.
            if (summary.TimeFromStartInS > 0 || summary.TimeOfPassingInUtc != null) {

                // The estimated clock time is written first, in grey. It is skipped when an actual
                // passing time is set below.
                if (summary.EstimatedTimeOfPassingUtc != null && summary.TimeOfPassingInUtc == null) {
                    splitChipTime.setText(DateUtil.getDeviceTimeFormat(mParentActivity).format(summary.EstimatedTimeOfPassingUtc));
                    splitChipTime.setTextColor(getResources().getColor(nl.jalnedex.core.R.color.sportHiveGrey));
                }

                splitNettoTime.setText(RunDataFormatter.secondesToDisplay(summary.TimeFromStartInS, true));

                if (summary.TimeOfPassingInUtc != null) {
                    splitChipTime.setText(DateUtil.getDeviceTimeFormat(mParentActivity).format(summary.TimeOfPassingInUtc));
                }
            } else if (summary.EstimatedTimeInS > 0) {
                splitNettoTime.setText(RunDataFormatter.secondesToDisplay(summary.EstimatedTimeInS, true));
                splitNettoTime.setTextColor(getResources().getColor(nl.jalnedex.core.R.color.sportHiveGrey));
            } else if (index == mModel.splits.size() - 1) {
                if (mModel.position.getState() == ParticipantSummary.State.DID_NOT_FINISH) {
                    splitChipTime.setText(getContext().getString(R.string.event_timing_live_tracking_participant_state_did_not_finish));
                    splitNettoTime.setText("");
                } else if (mModel.position.getState() == ParticipantSummary.State.MIGHT_NOT_FINISH) {
                    splitChipTime.setText(getContext().getString(R.string.event_timing_live_tracking_participant_state_might_not_finish));
                    splitNettoTime.setText("");
                }
            } else {
                // Any other split with no data gets blank timing cells.
                splitChipTime.setText("");
                splitNettoTime.setText("");
            }
            // Whichever branch ran, an empty chip cell falls back to the estimated clock time of
            // passing, in grey, so a projected arrival still shows.
            if (splitChipTime.getText().equals("") && summary.EstimatedTimeOfPassingUtc != null) {
                splitChipTime.setText(DateUtil.getDeviceTimeFormat(mParentActivity).format(summary.EstimatedTimeOfPassingUtc));
                splitChipTime.setTextColor(getResources().getColor(nl.jalnedex.core.R.color.sportHiveGrey));
            }

            // The speed format follows the race looked up by the position's race id, not the sport
            // type given to this card, which only sets the header label.
            SportType raceSportType = EventRacesHelper.getEventRacesModel().getRaceById(liveRacePosition.raceId).sportType;
            String speed = raceSportType == SportType.CYCLING ? RunDataFormatter.getFormattedSpeedNoPace(summary.Speed, true, false) : RunDataFormatter.getFormattedSpeed(summary.Speed, true, false);
            averageSpeed.setText(summary.Speed > 0 ? speed : "");

        } else {
            // In status mode the status text takes the chip column, widened to weight 3, and the
            // net time and speed cells are removed so the status fills the row.
            splitChipTime.setText(summary.Status);
            splitChipTime.setTextColor(getResources().getColor(nl.jalnedex.core.R.color.sportHiveGrey));
            ((LinearLayout.LayoutParams) splitChipTime.getLayoutParams()).weight = 3;

            splitNettoTime.setVisibility(View.GONE);
            averageSpeed.setVisibility(View.GONE);
        }

        // Rows wrap their content but never fall below the standard list item height.
        listItem.setMinimumHeight(getResources().getDimensionPixelSize(nl.sybelix.common.R.dimen.list_item_height));
        listItem.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return listItem;
    }

    /**
     * Inflates a fresh 1 dp divider with medium side margins on every call, because a view can
     * have only one parent and each row needs its own.
     */
    private View getSeperator() {
        View seperator = LayoutInflater.from(mParentActivity).inflate(com.sybelix.trainingplans.R.layout.shared_seperator, null);
        LinearLayout.LayoutParams seperatorLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DpConverter.dpToPx(1));
        seperatorLayoutParams.leftMargin = getResources().getDimensionPixelSize(nl.sybelix.common.R.dimen.margin_medium);
        seperatorLayoutParams.rightMargin = getResources().getDimensionPixelSize(nl.sybelix.common.R.dimen.margin_medium);
        seperator.setLayoutParams(seperatorLayoutParams);
        return seperator;
    }


}

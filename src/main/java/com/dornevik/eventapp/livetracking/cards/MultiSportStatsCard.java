/*
 * Builds a statistics card for a multisport race with a header, a total time, an optional expected
 * finish time, a progress bar and a per-leg view. All of these are filled from the live race
 * position and the participant's state. While the participant is STARTED, the card shows the
 * interpolated time and the expected finish; in any other state it shows timeFromStartInS and
 * hides the finish line. The card colour is applied once, in the constructor, to the progress bar
 * and the total time.
 */
package com.dornevik.eventapp.livetracking.cards;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.livetracking.models.LiveRacePosition;
import com.dornevik.eventapp.livetracking.models.ParticipantSummary;
import com.dornevik.eventapp.ui.LiveTrackingProgressBar;
import com.dornevik.eventapp.ui.MultiSportLegsView;

import java.text.SimpleDateFormat;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.util.DateUtil;

public class MultiSportStatsCard extends FrameLayout {
    private TextView textViewHeader;
    private TextView textViewTotalTime;
    private TextView textViewFinishTime;
    private LiveTrackingProgressBar progressBar;
    private MultiSportLegsView legsView;
    /**
     * Fixed 24-hour hours:minutes pattern, used whatever the device time setting is.
     */
    public static final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");

    public MultiSportStatsCard(Context context, int colorCode) {
        super(context);
        inflate(context, R.layout.timing_card_stats_multi_sport, this);

        progressBar = (LiveTrackingProgressBar) findViewById(R.id.progress_bar);
        textViewTotalTime = (TextView) findViewById(R.id.total_time_text_view);
        textViewFinishTime = (TextView) findViewById(R.id.finish_time_text_view);
        textViewHeader = (TextView) findViewById(R.id.participant_activity_card_during_stats_header);
        legsView = (MultiSportLegsView) findViewById(R.id.legs_view);
        progressBar.setColor(colorCode);
        textViewTotalTime.setTextColor(colorCode);
    }

    /**
     * Returns without touching any view when there is no live position. participant and event must
     * be non-null.
     */
    public void loadView(EventRacesModel.EventRaceSummary event, LiveRacePosition liveRacePosition, ParticipantSummary participant) {
        if (liveRacePosition == null || liveRacePosition.position == null) {
            return;
        }
        final ParticipantSummary.State participantState = participant.getState();
        final ParticipantSummary liveRacePositionCurrentPosition = liveRacePosition.position;

        // The header reads "attending" while the participant is started and "finished" in every
        // other state, followed by the race name.
        textViewHeader.setText(getContext().getString(participantState == ParticipantSummary.State.STARTED
                ? nl.sybelix.common.R.string.attending
                : R.string.event_timing_finished) + " " + event.Name);

        String totalTime = RunDataFormatter.secondesToDisplay(
                participantState == ParticipantSummary.State.STARTED
                        ? liveRacePositionCurrentPosition.interpolatedTimeFromStartInS
                        : liveRacePositionCurrentPosition.timeFromStartInS, false);

        textViewTotalTime.setText(totalTime);

        boolean showTextViewFinishTime = true;
        // The expected finish line is shown only while the participant is started and an estimate
        // exists.
        if (liveRacePositionCurrentPosition.estimatedFinishTimeUtc == null || participantState != ParticipantSummary.State.STARTED) {
            showTextViewFinishTime = false;
        }

        if (showTextViewFinishTime) {
            String timeString = sdfTime.format(liveRacePositionCurrentPosition.estimatedFinishTimeUtc);
            String finishTimeText = StringFormatter.fromResource(getContext(), R.string.event_timing_live_tracking_expected_finish_at)
                    .with("time", timeString)
                    .format();
            // The accuracy is appended as "± " plus DateUtil.remainingTimeString only when
            // accuracyInS is non-zero.
            if (liveRacePositionCurrentPosition.accuracyInS != 0) {
                finishTimeText += " ± " + DateUtil.remainingTimeString(getContext(), liveRacePositionCurrentPosition.accuracyInS);
            }
            textViewFinishTime.setText(finishTimeText);

            textViewFinishTime.setVisibility(View.VISIBLE);
        } else {
            textViewFinishTime.setVisibility(View.GONE);
        }
        // The progress bar and the legs view receive the same event and live position, and render
        // their own parts from them.
        progressBar.setDivision(event, liveRacePosition);
        legsView.setLegs(event, liveRacePosition);
    }
}

/*
 * Fills a card with a participant's in-race stats: elapsed time, average speed or pace, distance
 * covered against the race total, a progress bar and, when known, the expected finish clock time.
 * The constructor only inflates the layout and fixes the accent colour and number format. loadView
 * does all the work and can be called again with fresh estimates. The race summary supplies the
 * name, total distance and sport type, and the participant summary supplies the position estimate.
 */
package com.dornevik.eventapp.livetracking.cards;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.livetracking.models.ParticipantSummary;
import com.dornevik.eventapp.livetracking.models.SportType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.ui.FontFitTextView;
import nl.sybelix.common.util.DateUtil;

public class SingleSportStatsCard extends FrameLayout {
    public static final String TAG = SingleSportStatsCard.class.getSimpleName();
    private final Activity mParentActivity;
    /**
     * The accent colour applied to the main figures and blended into the progress bar.
     */
    private final int mColor;
    private final EventApp mApp;
    /**
     * The pattern #.# keeps at most one decimal and drops a trailing zero, so 12.0 formats as 12
     * and 12.34 as 12.3.
     */
    private DecimalFormat mDecimalFormat;

    public SingleSportStatsCard(EventApp app, Activity context, int color) {
        super(context);
        mParentActivity = context;
        mColor = color;
        mApp = app;
        mDecimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols());

        inflate(mParentActivity, R.layout.timing_card_stats_single_sport, this);
    }

    public void loadView(EventRacesModel.EventRaceSummary currentRace, ParticipantSummary estimatedPosition) {
        // Without an estimate nothing is updated, so the card keeps its previous or inflated
        // contents.
        if (estimatedPosition != null) {
            TextView activityCardDuringStatsHeader = (TextView) findViewById(R.id.participant_activity_card_during_stats_header);

            TextView activityCardDuringStatsTime = (TextView) findViewById(R.id.participant_activity_card_during_stats_time);
            TextView activityCardDuringStatsTimeDescription = (TextView) findViewById(R.id.participant_activity_card_during_stats_time_description);

            TextView activityCardDuringStatsDistance = (TextView) findViewById(R.id.participant_activity_card_during_stats_distance);
            TextView activityCardDuringStatsDistanceDescription = (TextView) findViewById(R.id.participant_activity_card_during_stats_distance_description);

            FontFitTextView activityCardDuringStatsExpectedFinish = (FontFitTextView) findViewById(R.id.participant_activity_card_during_stats_expected_finish);
            TextView activityCardDuringStatsExpectedFinishDescription = (TextView) findViewById(R.id.participant_activity_card_during_stats_expected_finish_description);

            ProgressBar activityCardDuringStatsProgressbar = (ProgressBar) findViewById(R.id.participant_activity_card_during_stats_progress);

            activityCardDuringStatsTime.setTextColor(mColor);
            activityCardDuringStatsDistance.setTextColor(mColor);
            activityCardDuringStatsExpectedFinish.setTextColor(mColor);

            Drawable progressBarColor = activityCardDuringStatsProgressbar.getProgressDrawable();
            // MULTIPLY blends the accent colour into the bar's existing colours rather than
            // replacing them.
            progressBarColor.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);

            activityCardDuringStatsHeader.setText(mParentActivity.getString(nl.sybelix.common.R.string.attending) + " " + currentRace.Name);

            // The max has to be set first, otherwise the progress is clamped to the previous max
            activityCardDuringStatsProgressbar.setMax(currentRace.DistanceInM);
            // Progress and max are both in metres, so 4200 m into a 10000 m race fills 42% of the
            // bar.
            activityCardDuringStatsProgressbar.setProgress(estimatedPosition.distanceFromStartInM);

            String timeFromStartInSFormatted;
            // A zero interpolated time falls back to the measured elapsed time; any other value
            // takes precedence.
            if (estimatedPosition.interpolatedTimeFromStartInS == 0) {
                timeFromStartInSFormatted = RunDataFormatter.secondesToDisplay(estimatedPosition.timeFromStartInS, true);
            } else {
                timeFromStartInSFormatted = RunDataFormatter.secondesToDisplay(estimatedPosition.interpolatedTimeFromStartInS, true);
            }
            activityCardDuringStatsTime.setText(timeFromStartInSFormatted);

            String speedOrPace;

            // Cycling never shows pace; other sports follow the user's setting.
            boolean showPace = currentRace.sportType != SportType.CYCLING && mApp.getSettings().showSnelheidInPace();

            // Saved so the user's own preference can be restored right after formatting.
            boolean originalPaceSetting = mApp.getSettings().showSnelheidInPace();

            // The formatter reads the pace setting, so it is switched temporarily
            mApp.getSettings().snelheidInPace(showPace);
            if (showPace) {
                speedOrPace = mParentActivity.getString(nl.sybelix.common.R.string.averagepace) + " " + RunDataFormatter.getFormattedSpeed(estimatedPosition.speedInKmH, true, false);
            } else {
                speedOrPace = mParentActivity.getString(nl.sybelix.common.R.string.averagespeed) + " " + RunDataFormatter.getFormattedSpeed(estimatedPosition.speedInKmH, true, false);
            }

            // Restores the saved value. Without this step, viewing a cycling race would leave the
            // user's setting switched to speed.
            mApp.getSettings().snelheidInPace(originalPaceSetting);

            activityCardDuringStatsTimeDescription.setText(speedOrPace);
            activityCardDuringStatsDistance.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(estimatedPosition.distanceFromStartInM, false, mDecimalFormat));

            // The string resource takes named placeholders: current gets the accuracy with a ±
            // prefix, and total gets the race distance.
            String distanceDescription = StringFormatter.fromResource(mParentActivity, R.string.event_timing_live_tracking_distance_of_total)
                    .with("current", " ± " + RunDataFormatter.getFormattedDistanceInKmOrMile(estimatedPosition.accuracyInM, true, mDecimalFormat))
                    .with("total", RunDataFormatter.getFormattedDistanceInKmOrMile(currentRace.DistanceInM, true, mDecimalFormat)).toString();

            activityCardDuringStatsDistanceDescription.setText(distanceDescription);

            // The finish block is shown with the clock time and its ± accuracy only when an
            // estimate exists; otherwise it is hidden entirely.
            if (estimatedPosition.estimatedFinishTimeUtc != null) {
                findViewById(R.id.participant_activity_card_during_stats_finish_holder).setVisibility(VISIBLE);
                activityCardDuringStatsExpectedFinish.setText(DateUtil.getDeviceTimeFormat(mParentActivity).format(estimatedPosition.estimatedFinishTimeUtc));
                activityCardDuringStatsExpectedFinishDescription.setText("± " + DateUtil.remainingTimeString(mParentActivity, estimatedPosition.accuracyInS));
            } else {
                findViewById(R.id.participant_activity_card_during_stats_finish_holder).setVisibility(GONE);
            }

            activityCardDuringStatsExpectedFinish.addLinkedView(activityCardDuringStatsDistance);
        }
    }

}

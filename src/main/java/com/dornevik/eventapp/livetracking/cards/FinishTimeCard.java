/*
 * Builds a finish card with a header, a main time line and a description line; the constructor
 * inflates it and binds the views, and one of three loaders fills it. The string loader shows free
 * status text in a fixed 18sp black style. The result loader shows the finish time in the card
 * colour and the average speed or pace. loadDNFView either replaces the main text with a
 * non-finishing state or sets the finished header and shows the description again.
 */
package com.dornevik.eventapp.livetracking.cards;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.results.ParticipantResult;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.livetracking.models.SportType;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;

public class FinishTimeCard extends FrameLayout {
    private final Context mContext;
    private TextView headerText;
    private TextView timeText;
    private TextView descriptionText;
    /**
     * Colour for the finish time in the result loader; the string loader sets black instead.
     */
    private final int mColor;
    private final EventApp mApp;

    public FinishTimeCard(EventApp app, Context context, int colorCode) {
        super(context);
        mContext = context;
        mColor = colorCode;
        mApp = app;
        inflate(mContext, R.layout.timing_card_finish, this);

        headerText = (TextView) findViewById(R.id.participant_activity_card_finish_header_text);
        timeText = (TextView) findViewById(R.id.participant_activity_card_finish_time_text);
        descriptionText = (TextView) findViewById(R.id.participant_activity_card_finish_desription_text);
    }

    /**
     * With a null description, the description view keeps whatever text it already had.
     */
    public void loadView(String header, String status, String description) {
        headerText.setText(header);
        timeText.setText(status);

        if (description != null) {
            descriptionText.setText(description);
        }
        // Size and colour are set on each call, because the result loader may have left the card
        // colour on this view.
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        timeText.setTextColor(getContext().getResources().getColor(nl.sybelix.common.R.color.app_black));
    }

    /**
     * When no race summary is given, the header is the bare "finished" string without a race name.
     */
    public void loadView(EventRacesModel.EventRaceSummary event, String finishTime, double averageSpeedInKMH) {
        String header;
        if (event == null) {
            header = mContext.getString(R.string.event_timing_finished);
        } else {
            header = mContext.getString(R.string.event_timing_finished) + " " + event.Name;
        }
        headerText.setText(header);
        timeText.setText(finishTime);
        timeText.setTextColor(mColor);

        // Pace is never used for cycling races, even when the user prefers pace; with no race
        // summary, the stored preference alone decides.
        boolean speedInPace;
        if (event == null) {
            speedInPace = mApp.getSettings().showSnelheidInPace();
        } else {
            speedInPace = (event.sportType != SportType.CYCLING && mApp.getSettings().showSnelheidInPace());
        }

        //show average given speed in pace
        boolean init = mApp.getSettings().showSnelheidInPace();
        // The shared pace setting is overwritten with this race's choice while the speed text is
        // built. The value saved in init is written back afterwards, so the stored preference ends
        // up unchanged.
        mApp.getSettings().snelheidInPace(speedInPace);
        // Both branches format the speed with the same call; only the label string differs between
        // average pace and average speed.
        String speedText = speedInPace
                ? getContext().getString(nl.sybelix.common.R.string.averagepace) + " " + RunDataFormatter.getFormattedSpeed(averageSpeedInKMH, true, false)
                : getContext().getString(nl.sybelix.common.R.string.averagespeed) + " " + RunDataFormatter.getFormattedSpeed(averageSpeedInKMH, true, false);

        descriptionText.setText(speedText);
        mApp.getSettings().snelheidInPace(init);
    }

    /**
     * finalResult must not be null, because Validity is read from it directly. Each known Validity
     * replaces only the main text and hides the description with INVISIBLE, which keeps its space,
     * and leaves the header as it was.
     */
    public void loadDNFView(EventRacesModel.EventRaceSummary mCurrentRace, ParticipantResult finalResult) {
        if (finalResult.Validity != null
                && finalResult.Validity == ParticipantResult.ValidityStatus.DidNotStart) {
            timeText.setText(R.string.event_timing_live_tracking_participant_state_did_not_start);
            descriptionText.setVisibility(View.INVISIBLE);
        } else if (finalResult.Validity != null
                && finalResult.Validity == ParticipantResult.ValidityStatus.Disqualified) {
            timeText.setText(R.string.event_timing_live_tracking_participant_state_disqualified);
            descriptionText.setVisibility(View.INVISIBLE);
        } else if (finalResult.Validity != null
                && finalResult.Validity == ParticipantResult.ValidityStatus.DidNotFinish) {
            timeText.setText(R.string.event_timing_live_tracking_participant_state_did_not_finish);
            descriptionText.setVisibility(View.INVISIBLE);
        } else if (finalResult.Validity != null
                && finalResult.Validity == ParticipantResult.ValidityStatus.MightNotFinish) {
            timeText.setText(R.string.event_timing_live_tracking_participant_state_might_not_finish);
            descriptionText.setVisibility(View.INVISIBLE);
        } else {
            // A null Validity, or one not handled above, falls through to this branch. It sets the
            // finished header and shows the description again, and leaves the time text untouched.
            String header;
            if (mCurrentRace == null) {
                header = mContext.getString(R.string.event_timing_finished);
            } else {
                header = mContext.getString(R.string.event_timing_finished) + " " + mCurrentRace.Name;
            }
            headerText.setText(header);
            descriptionText.setVisibility(View.VISIBLE);
        }
    }
}

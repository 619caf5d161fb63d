/*
 * Builds a countdown card that shows the days and hours left until a race starts, under a header
 * naming the race. The card fills its views once, from the constructor. The start date comes from
 * the constructor argument, or from the event configuration when that argument is null, or is the
 * current time when both are null. A negative difference is clamped to zero before it is
 * displayed.
 */
package com.dornevik.eventapp.livetracking.cards;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dornevik.eventapp.config.ConfigManager;

import java.util.Date;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.util.DateUtil;

public class CountdownCard extends FrameLayout {

    /**
     * Text colour for the day and hour numbers. It is only read inside loadView, which runs from
     * the constructor.
     */
    private final int mColor;

    public CountdownCard(Context context, int colorCode, Date startDate, String raceName) {
        super(context);
        mColor = colorCode;
        // The layout must be inflated before loadView, because loadView looks up each of its
        // TextViews by id within this view.
        inflate(context, R.layout.timing_card_countdown, this);
        loadView(raceName, startDate);
    }

    private void loadView(String currentRaceName, Date startDate) {
        TextView header = (TextView) findViewById(R.id.participant_activity_card_before_header);
        TextView textViewDays = (TextView) findViewById(R.id.participant_activity_card_before_days);
        TextView textViewHours = (TextView) findViewById(R.id.participant_activity_card_before_hours);
        TextView textViewDaysText = (TextView) findViewById(R.id.text_view_days);
        TextView textViewHoursText = (TextView) findViewById(R.id.text_view_hours);

        header.setText(this.getResources().getString(nl.sybelix.common.R.string.attending) + " " + currentRaceName);

        Date now = new Date();
        Date eventDate = startDate;
        if (startDate == null) {
            eventDate = ConfigManager.getInstance().getEventConfigurationModel().Configuration.EventDateUtc;
        }
        if (eventDate == null) {
            eventDate = now;
        }
        // result[0] holds the days and result[1] the hours, going by the views they are written
        // into below.
        long[] result = DateUtil.calculateDiffInDaysAndHours(now, eventDate);

        textViewDays.setTextColor(mColor);
        textViewHours.setTextColor(mColor);

        if (result[0] < 0) {   //never show a negative countdown
            result[0] = 0;
        }

        if (result[1] < 0) {   //never show a negative countdown
            result[1] = 0;
        }


        textViewDays.setText(String.valueOf(result[0]));
        textViewHours.setText(String.valueOf(result[1]));


        // The singular string is used for 0 and 1 and the plural only above 1, so a countdown
        // clamped to zero uses the singular resource.
        textViewDaysText.setText(result[0] > 1 ? nl.sybelix.common.R.string.days : nl.sybelix.common.R.string.day);
        textViewHoursText.setText(result[1] > 1 ? nl.jalnedex.core.R.string.hours : nl.sybelix.common.R.string.hour);
    }

}

/*
 * Shows a participant's overall, gender and category finishing positions on a card inflated from a
 * layout. The constructor inflates the layout first. It then calls loadView, which looks up the
 * child views and tints the three position numbers with the registration's style colour. Finally
 * setResult fills in the numbers, so the views must be found before any text is set. Which rows
 * appear depends on the registration's gender and age fields.
 */
package com.dornevik.eventapp.livetracking.cards;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.api.models.results.ParticipantResult;

import nl.jalnedex.projectx.events.R;

public class ResultsCard extends FrameLayout {

    private final Context mContext;
    /**
     * Supplies the style colour and the gender and age that decide which rows show; both loadView
     * and setResult read it, so it is set before either runs.
     */
    private final Registration mRegistration;
    private TextView overallPosition;
    private LinearLayout genderLayout;
    private TextView genderPosition;
    private TextView genderDescription;
    private LinearLayout categoryLayout;
    private TextView categoryPosition;
    private TextView categoryDescription;

    public ResultsCard(Context context, Registration registration, ParticipantResult result) {
        super(context);
        mContext = context;
        mRegistration = registration;
        // Must come before loadView, because the findViewById lookups only succeed once the
        // layout's children are attached to this card.
        inflate(mContext, R.layout.timing_card_results, this);
        loadView();
        setResult(result);
    }

    private void loadView() {
        overallPosition = (TextView) findViewById(R.id.card_result_overall_position);
        genderLayout = (LinearLayout) findViewById(R.id.card_result_category_container);
        genderPosition = (TextView) findViewById(R.id.card_result_category_result);
        genderDescription = (TextView) findViewById(R.id.card_result_category_result_description);
        categoryLayout = (LinearLayout) findViewById(R.id.card_result_subcategory_container);
        categoryPosition = (TextView) findViewById(R.id.card_result_subcategory_result);
        categoryDescription = (TextView) findViewById(R.id.card_result_subcategory_result_description);

        overallPosition.setTextColor(mRegistration.getStyleColor());
        genderPosition.setTextColor(mRegistration.getStyleColor());
        categoryPosition.setTextColor(mRegistration.getStyleColor());
    }

    private void setResult(ParticipantResult result) {
        // A null result leaves the layout's default texts and visibilities untouched.
        if (result != null) {
            overallPosition.setText(String.valueOf(result.OverallPosition));
            genderPosition.setText(String.valueOf(result.GenderPosition));
            categoryPosition.setText(String.valueOf(result.CategoryPosition));

            // IsMale is a nullable flag. Without a known gender neither the gender row nor the
            // age-based category row can be labelled, so both are hidden.
            if (mRegistration.IsMale == null) {
                genderLayout.setVisibility(GONE);
                categoryLayout.setVisibility(GONE);
            } else {
                genderLayout.setVisibility(VISIBLE);
                genderDescription.setText(mRegistration.IsMale ? getResources().getString(nl.sybelix.common.R.string.male) : getResources().getString(nl.sybelix.common.R.string.female));

                // The category needs both gender and age. For example, a male aged 40 gets the
                // male string, a space and 40, while a null age hides only this row.
                if (mRegistration.Age == null) {
                    categoryLayout.setVisibility(GONE);
                } else {
                    categoryLayout.setVisibility(VISIBLE);
                    categoryDescription.setText(mRegistration.IsMale ? getResources().getString(nl.sybelix.common.R.string.male) + " " + mRegistration.Age : getResources().getString(nl.sybelix.common.R.string.female) + " " + mRegistration.Age);
                }
            }
        }
    }
}

/*
 * Shows one workout from a training plan: the title and action-bar date come from the summary
 * passed to setSamenvatting, and the exercise list is built once the ApiCallback returned by
 * getCallback receives the enrollment. The summary must be set before the view is created for the
 * title to appear. Until the enrollment arrives, onResume shows the progress container. After it
 * arrives, onResume and the callback both fill the description and the list from it. The start
 * button hands the loaded enrollment to the host activity and does nothing while it is still null.
 */
package com.sybelix.trainingplans.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.InschrijvingModel;
import nl.sybelix.common.api.models.OefeningSamenvatting;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.util.StringUtil;

public class TrainingPlanWorkoutDetailFragment extends BaseFragment {

    /**
     * These keys are shared by each row map and the SimpleAdapter `from` array, so a row value
     * reaches its view only through the matching key.
     */
    private static final String EXCERSIZE_NUMBER = "ExcersizeNumber";
    private static final String EXCERSIZE_TITLE = "ExcersizeTitle";
    private static final String EXCERSIZE_MINUTES = "ExcersizeMinutes";

    private LinearLayout mProgressContainer;
    private TextView txtDescription;
    private ListView mListView;
    /**
     * Stays null until onSuccess sets it. Null makes onResume show progress and makes
     * handleInschrijving do nothing.
     */
    public InschrijvingModel mInschrijving;
    /**
     * Supplies the title, the action-bar date and the Id copied into the loaded enrollment's
     * TrainingId.
     */
    private StatistiekenVoorGebruikerModel.InschrijvingSamenvatting mSamenvatting;

    @Override
    public String getActionBarTitle() {
        // Without a summary or date the title is empty. Otherwise it is the short weekday plus the
        // day of month in the default locale, e.g. "Tue 5" in English.
        if (mSamenvatting != null && mSamenvatting.Date != null) {
            return new SimpleDateFormat("EEE").format(mSamenvatting.Date) + " " + new SimpleDateFormat("d").format(mSamenvatting.Date);
        }
        return "";
    }

    @Override
    public int getActionBarConfig() {
        return 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.training_plan_overview_detail_fragment, null);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_workout_detail));

        TextView txtTitle = (TextView) v.findViewById(R.id.training_plan_overview_detail_title);
        this.txtDescription = (TextView) v.findViewById(R.id.training_plan_overview_detail_description);
        this.mListView = (ListView) v.findViewById(R.id.training_plan_overview_detail_excersizes_list_view);

        // Only the first character is uppercased, so "interval run" becomes "Interval run". The
        // non-empty check guarantees substring(0, 1) has a character to take.
        if (mSamenvatting != null && StringUtil.isNotNullOrEmpty(mSamenvatting.Titel)) {
            String cap = mSamenvatting.Titel.substring(0, 1).toUpperCase() + mSamenvatting.Titel.substring(1);
            txtTitle.setText(cap);
        }

        this.mProgressContainer = (LinearLayout) v.findViewById(R.id.training_plan_overview_detail_progress_container);
        Button btnStartTraining = (Button) v.findViewById(R.id.training_plan_overview_detail_start_button);
        btnStartTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleInschrijving();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When returning to a fragment that already holds the enrollment, the list is rebuilt from
        // it instead of waiting for another callback.
        if (mInschrijving == null) {
            showProgress(true);
        } else {
            setInschrijvingUi();
        }
    }

    public void setSamenvatting(StatistiekenVoorGebruikerModel.InschrijvingSamenvatting samenvatting) {
        this.mSamenvatting = samenvatting;
    }

    /**
     * The API request that loads the enrollment must be given this callback, since its results are
     * what fill this screen.
     */
    public ApiCallback<InschrijvingModel> getCallback() {
        return mCallback;
    }

    /**
     * Forwards the loaded enrollment to the workout activity
     */
    public void handleInschrijving() {
        if (mInschrijving != null) {
            // The cast requires the hosting activity to implement TrainingPlanHost; any other
            // activity causes a ClassCastException.
            TrainingPlanHost host = (TrainingPlanHost) getActivity();
            host.redirectToWorkoutActivity(mInschrijving);
        }
    }

    /**
     * The progress container and the list are always shown opposite to each other; the description
     * is not touched here.
     */
    private void showProgress(boolean show) {
        mProgressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        mListView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void setInschrijvingUi() {
        // Each from[i] key fills the view to[i], so the two arrays must stay in the same order.
        String[] from = {EXCERSIZE_NUMBER, EXCERSIZE_TITLE, EXCERSIZE_MINUTES};
        int[] to = new int[]{R.id.training_plan_excersize_item_number, R.id.training_plan_excersize_item_title, R.id.training_plan_excersize_item_minutes};

        if (StringUtil.isNotNullOrEmpty(mInschrijving.Omschrijving)) {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(mInschrijving.Omschrijving);
        } else {
            txtDescription.setVisibility(View.GONE);
        }

        List<HashMap<String, String>> excersizesMap = new ArrayList<HashMap<String, String>>();
        List<OefeningSamenvatting> oefeningen = mInschrijving.Oefeningen;
        // Builds one map per exercise, numbered by its 1-based position in the list.
        for (int i = 0; i < oefeningen.size(); i++) {
            OefeningSamenvatting inschrijvingOefening = oefeningen.get(i);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(EXCERSIZE_NUMBER, "" + (i + 1));
            map.put(EXCERSIZE_TITLE, inschrijvingOefening.Titel);
            // Integer division truncates: 150 seconds shows "2", and anything under 60 seconds
            // shows "0".
            map.put(EXCERSIZE_MINUTES, "" + inschrijvingOefening.DuurInSecondes / 60);
            excersizesMap.add(map);
        }

        SimpleAdapter excersizesAdapter = new SimpleAdapter(getActivity(), excersizesMap, R.layout.training_plan_excersize_list_item, from, to);
        mListView.setAdapter(excersizesAdapter);
    }

    private ApiCallback<InschrijvingModel> mCallback = new ApiCallback<InschrijvingModel>() {
        @Override
        public void onSuccess(InschrijvingModel inschrijving) {
            showProgress(false);
            mInschrijving = inschrijving;
            // The summary's Id overwrites TrainingId only when a summary was set; otherwise the
            // value from the response is kept.
            if (mSamenvatting != null) {
                mInschrijving.TrainingId = mSamenvatting.Id;
            }
            setInschrijvingUi();
        }

        @Override
        public void onFailure(Throwable error) {
            // Failure only hides the progress, so mInschrijving stays null, the start button stays
            // inert and the next onResume shows progress again.
            showProgress(false);
        }
    };
}

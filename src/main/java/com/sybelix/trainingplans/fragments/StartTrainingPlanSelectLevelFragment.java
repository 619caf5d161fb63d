/*
 * Lists the training plans returned for one goal, grouped into sections by level, and opens the
 * detail fragment for a tapped plan. The goal's type and distance arrive through
 * setTypeAndDistance or the arguments bundle and only drive the action bar title. Data comes in
 * through the shared callback handed out by getCallBack; mGettingNewData and onResume decide
 * between showing progress and building the list, and setList turns mSchemaModel into a fresh
 * SeparatedListAdapter.
 */
package com.sybelix.trainingplans.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.adapters.TrainingPlanSelectLevelSimpleAdapter;

import java.util.ArrayList;
import java.util.List;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.SchemaModel;
import nl.sybelix.common.ui.adapters.SeparatedListAdapter;

public class StartTrainingPlanSelectLevelFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String TYPE = "type";
    /**
     * Argument keys read in onCreateView; when arguments exist they overwrite the values from
     * setTypeAndDistance, and a missing key yields 0.
     */
    private static final String DISTANCE = "distance";

    private ListView mListView;
    private SeparatedListAdapter mSeperatedListAdapter;
    private int mCurrentType;
    private int mCurrentDistance;
    private SchemaModel mSchemaModel;
    /**
     * True from getCallBack until data arrives or the next onResume, which then shows progress
     * instead of building the list.
     */
    private boolean mGettingNewData = false;
    private TextView mEmptyTextView;
    private LinearLayout mProgressContainer;

    @Override
    public String getActionBarTitle() {
        return getTitle();
    }

    @Override
    public int getActionBarConfig() {
        return 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.training_plan_select_level_fragment, null);
        
        mListView = (ListView)v.findViewById(R.id.training_plan_select_level_listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a non-null item opens the detail fragment; a null item from the adapter is
                // ignored.
                SchemaModel.SchemaSamenvatting schemaSamenvatting = ((SchemaModel.SchemaSamenvatting)mSeperatedListAdapter.getItem(position));
                if (schemaSamenvatting != null) {
                    StartTrainingPlanDetailFragment frag = new StartTrainingPlanDetailFragment();
                    frag.setTrainingPlan(schemaSamenvatting);
                    mFragmentListener.replaceFragment(R.id.container,frag,
                            R.anim.fragment_slide_in_from_right,R.anim.fragment_slide_out_from_left,R.anim.fragment_slide_in_from_left,R.anim.fragment_slide_out_right,true);
                }
            }
        });

        Bundle args = getArguments();
        if(args != null){
            mCurrentType = args.getInt(TYPE);
            mCurrentDistance = args.getInt(DISTANCE);
        }

        mProgressContainer = (LinearLayout)v.findViewById(R.id.training_plan_select_level_progress_container);

        mEmptyTextView = (TextView)v.findViewById(R.id.emtpy_text_view);
        // Placeholder only: it is never attached, so the list shows nothing until setList builds
        // and attaches a new adapter.
        mSeperatedListAdapter = new SeparatedListAdapter(getActivity(),R.layout.shared_list_header);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_choose_level));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is consumed here, so only the first resume after a request shows progress;
        // later resumes rebuild from mSchemaModel, which does nothing while it is null.
        if(mGettingNewData){
            mGettingNewData = false;
            showProgress(true);
        }
        else {
            setList();
        }
    }

    private void setList(){
        // A null mSchemaModel leaves the view untouched; a null or empty Schemas list shows the
        // no-plans message.
        if(mSchemaModel != null){
            if(mSchemaModel.Schemas != null && mSchemaModel.Schemas.size() != 0) {
                int currentNiveau = -1;
                String currentNiveauForDisplay = null;
                List<SchemaModel.SchemaSamenvatting> currentSection = new ArrayList<>();
                // A new adapter on each build, since addSection appends and reusing the old one
                // would repeat sections.
                mSeperatedListAdapter = new SeparatedListAdapter(getActivity(),R.layout.shared_list_header);
                // Consecutive summaries with the same Niveau form one section headed by the first
                // one's NiveauForDisplay, so the input must be ordered by level: Niveau values
                // 1,1,2 give two sections of two and one, while 1,2,1 give three. currentNiveau
                // starts at -1, so the first item normally opens a new section.
                for(SchemaModel.SchemaSamenvatting schemaSamenvatting : mSchemaModel.Schemas){
                    if(schemaSamenvatting.Niveau == currentNiveau){
                        currentSection.add(schemaSamenvatting);
                    }
                    else {
                        if(currentSection.size() != 0){
                            mSeperatedListAdapter.addSection(currentNiveauForDisplay, new TrainingPlanSelectLevelSimpleAdapter(getActivity(), currentSection));
                        }
                        currentSection = new ArrayList<>();
                        currentNiveau = schemaSamenvatting.Niveau;
                        currentNiveauForDisplay = schemaSamenvatting.NiveauForDisplay;
                        currentSection.add(schemaSamenvatting);
                    }
                }

                // Adds the last group, which the loop only adds when a new level starts.
                if(currentSection.size() != 0){
                    mSeperatedListAdapter.addSection(currentNiveauForDisplay,new TrainingPlanSelectLevelSimpleAdapter(getActivity(),currentSection));
                }

                showProgress(false);
                mListView.setAdapter(mSeperatedListAdapter);
            }
            else {
                showEmtpyOrError(getString(R.string.training_plan_error_no_plans_found));
            }
        }
    }

    //region callbacks
    public ApiCallback<SchemaModel> getCallBack(){
        // Handing out the callback marks a request as pending; the one mCallback instance serves
        // every request.
        mGettingNewData = true;
        return mCallback;
    }

    private ApiCallback<SchemaModel> mCallback = new ApiCallback<SchemaModel>() {
        @Override
        public void onSuccess(SchemaModel schemaModel) {
            mSchemaModel = schemaModel;
            mGettingNewData = false;
            // The response may come while the fragment is detached or before its view exists; the
            // model is kept and the next onResume builds the list from it.
            if (isAdded() && mListView != null) {
                setList();
            }
        }

        @Override
        public void onFailure(Throwable e) {
            if (isAdded()) {
                mProgressContainer.setVisibility(View.GONE);
                showEmtpyOrError(getString(R.string.training_plan_api_error));
            }
        }
    };
    //endregion

    public void showEmtpyOrError(String message){
        // Net effect: progress and list hidden, message shown.
        showProgress(false);
        mListView.setVisibility(View.GONE);
        mEmptyTextView.setVisibility(View.VISIBLE);
        mEmptyTextView.setText(message);
    }

    public void setTypeAndDistance(int type,Integer distance){
        // A null distance keeps the previous mCurrentDistance; the title ignores it for types 4
        // and 5.
        mCurrentType = type;
        if(distance != null) mCurrentDistance = distance;
    }

    /**
     * Makes a title in the format of 5k for 5000
     */
    private String getTitle() {
        // Type 1 with 5000 gives "5k" plus the postfix string; type 1 with a distance outside the
        // four cases, such as 15000, and any type other than 1, 4 or 5, fall back to the plain
        // choose-your-plan string.
        String returnValue = null;
        if(mCurrentType == 1){
            switch(mCurrentDistance) {
                case 5000:
                    returnValue = "5k";
                    break;
                case 10000:
                    returnValue = "10k";
                    break;
                case 21097:
                    returnValue = getString(R.string.training_plan_goal_half_marathon);
                    break;
                case 42195:
                    returnValue = getString(R.string.training_plan_goal_marathon);
                    break;
            }
        }
        else if(mCurrentType == 5){
            returnValue = getString(R.string.training_plan_goal_get_fit);
        }
        else if(mCurrentType == 4){
            returnValue = getString(R.string.training_plan_goal_lose_weight);
        }

        return returnValue == null ? getString(R.string.training_plan_choose_your_plan):
                returnValue + " " + getString(R.string.training_plan_choose_your_plan_postfix);
    }

    private void showProgress(boolean showProgress){
        // Only the list and progress container swap; a message set by showEmtpyOrError stays
        // visible.
        mListView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        mProgressContainer.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }
}

package com.sybelix.trainingplans.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.sybelix.trainingplans.interfaces.ActionBarFragmentListener;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import nl.sybelix.common.interfaces.FragmentListener;

/**
 * Base for the training plan screens. The host activity is a FragmentListener and an
 * ActionBarFragmentListener, and its Application a TrainingPlanConfigProvider; on every resume the
 * fragment sets the action bar's title and mode.
 */
public abstract class BaseFragment extends Fragment {
    protected TrainingPlanConfigProvider mAppConfig;
    protected FragmentListener mFragmentListener;
    protected ActionBarFragmentListener mActionBarFragmentListener;
    protected Context mContext;

    public abstract String getActionBarTitle();

    /**
     * One of the BaseActivity.ACTION_BAR_* modes.
     */
    public abstract int getActionBarConfig();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mAppConfig = (TrainingPlanConfigProvider) getActivity().getApplication();
        mFragmentListener = (FragmentListener) getActivity();
        mActionBarFragmentListener = (ActionBarFragmentListener) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActionBarFragmentListener.setTitle(getActionBarTitle());
        mActionBarFragmentListener.setActionBarConfig(getActionBarConfig());
    }
}

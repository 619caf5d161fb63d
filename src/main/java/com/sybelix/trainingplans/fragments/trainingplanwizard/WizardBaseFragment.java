/*
 * Base for wizard step fragments. On attach it takes the shared TrainingPlanModel from the host
 * activity and the config provider from the application, so every step edits the same model. The
 * host calls inputIsValid to decide whether to move on. inputIsValid runs the subclass's
 * validateInput and shows or cancels one reused toast. If setPrefillUserData(true) was called
 * before the view is created, prefillUserData runs when the view is created.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;

import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;

/**
 * Child Wizard Fragments must extend this.
 */
public abstract class WizardBaseFragment extends Fragment {

    /**
     * The same instance is obtained from the host by every step, so edits made in one step are
     * visible in the others.
     */
    protected TrainingPlanModel mTrainingPlanModel;
    protected boolean mShouldPrefillUserData;
    protected TrainingPlanConfigProvider mAppConfig;
    protected Context mContext;
    protected Toast mInputErrorToast;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The casts require the activity to implement TrainingPlanHost and its Application to
        // implement TrainingPlanConfigProvider; otherwise attaching throws ClassCastException.
        mTrainingPlanModel = ((TrainingPlanHost) activity).getTrainingPlanModel();
        mAppConfig = (TrainingPlanConfigProvider) activity.getApplication();
        mContext = activity;
    }

    public boolean inputIsValid() {
        boolean inputIsValid = false;
        // A fragment that is not added returns false without running validateInput.
        if (isAdded()) {
            String errorMessage = validateInput();
            if (errorMessage != null) {
                // One toast is reused, so repeated failures replace its text instead of queuing
                // several toasts.
                if (mInputErrorToast == null) {
                    mInputErrorToast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
                } else {
                    mInputErrorToast.setText(errorMessage);
                }
                mInputErrorToast.show();
            } else if (mInputErrorToast != null) {
                mInputErrorToast.cancel();
            }
            inputIsValid = errorMessage == null;
        }

        return inputIsValid;
    }

    /**
     * @return null if it is valid or errorMessage if there is a error message to display
     */
    protected abstract String validateInput();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is read only here, so setting it after the view exists has no effect until the
        // view is created again.
        if (mShouldPrefillUserData) {
            prefillUserData();
        }
    }

    protected void prefillUserData() {
    }

    protected void setPrefillUserData(boolean shouldPre) {
        mShouldPrefillUserData = shouldPre;
    }
}

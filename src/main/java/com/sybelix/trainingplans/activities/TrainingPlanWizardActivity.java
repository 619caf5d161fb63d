/*
 * Runs the training-plan wizard inside a single container fragment and holds the TrainingPlanModel
 * that the wizard steps share through TrainingPlanHost. The EXTRA_FILL_USER_DATA extra decides
 * whether the wizard first asks for user data. Back presses, from the device key or the Up button,
 * first go to the container fragment, and the activity finishes only when that fragment does not
 * use them. Host methods that deal with schema download, sharing and the workout screen do nothing
 * here.
 */
package com.sybelix.trainingplans.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.fragments.trainingplanwizard.WizardContainerFragment;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.InschrijvingModel;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;

/**
 * Activity class for the Training Plan Wizard.
 * At startup the wizard container fragment is shown and told whether
 * the user data has to be filled in.
 */
public class TrainingPlanWizardActivity extends BaseActivity implements TrainingPlanHost{

    public static final String EXTRA_FILL_USER_DATA = "fillUserData";
    /**
     * A new model is created with each activity instance and is not put into the saved state.
     */
    private TrainingPlanModel mTrainingPlanModel = new TrainingPlanModel();
    private WizardContainerFragment mWizardContainerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_activity_training_plan);
		setupActionBar();

        if (savedInstanceState == null) {

            // A missing intent or extra means false; TrainingPlanActivity passes true after a bib
            // claim that is not mandatory.
            final boolean fillUserData = getIntent() != null &&
                    getIntent().getBooleanExtra(EXTRA_FILL_USER_DATA, false);
            mWizardContainerFragment = WizardContainerFragment.newInstance(fillUserData);
            // The fragment is added with no tag, so it is found later by its container id.
            getSupportFragmentManager().beginTransaction().add(R.id.container, mWizardContainerFragment, null).commit();

        } else {
            // the restored container fragment handles back presses
            mWizardContainerFragment = (WizardContainerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
	    // Reported on every creation, including recreation after a configuration change.
	    AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_wizard));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the saved state non-empty: some platform versions drop an empty one.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    private void setupActionBar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarConfig(ACTION_BAR_BACK_BUTTON);
        // BaseActivity's setTitle writes straight to the action bar title.
        setTitle(getString(R.string.training_plan_wizard));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items count as handled unless they fall through to the last branch.
        boolean handled = true;

        final int id = item.getItemId();

        // Unlike BaseActivity, Up is handled here whether or not the back-button flag is set.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_settings) {
            // consumed without further action
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        if (this.mWizardContainerFragment != null) {
            // The fragment returns true when it has handled Back itself, for example by going to
            // an earlier step; otherwise the wizard closes.
            if (!this.mWizardContainerFragment.onBackPressed()) {
                finish();
            }
        }
    }

    /**
     * Return the TrainingPlanModel which is managed in this activity.
     *
     * @return passed on the wizard flow.
     */
    @Override
    public TrainingPlanModel getTrainingPlanModel() {
        return mTrainingPlanModel;
    }

    @Nullable
    @Override
    public SchemaDetailsModel getSchemaDetailsModel() {
        // The wizard never loads a schema, so this is always null.
        return null;
    }

    @Override
    public void showShareDialog() {
        //nothing to share in the wizard
    }

    @Override
    public void clearBackStack() {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            final FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            // The pop includes the first entry, so the whole back stack is cleared; with no
            // entries nothing happens.
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void redirectToWorkoutActivity(@NonNull InschrijvingModel inschrijvingModel) {
        //not necessary here
    }

    @Override
    public void downloadSchemaModel(ApiCallback<SchemaDetailsModel> callback) {
        //not used here
    }
}

/*
 * Hosts the training-plan screens in R.id.container and shares the loaded plan with them. At
 * creation it shows the overview from a pending sticky summary event, or else asks the training
 * service for the user's schema. A named schema leads to the overview screen and no schema leads
 * to goal selection. On resume it reads one-shot flags on the application object to carry on the
 * bib-claim and login flows. The schema kept in mSchemaDetailsModel is what getSchemaDetailsModel
 * hands out and what showShareDialog needs.
 */
package com.sybelix.trainingplans.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.api.TrainingServiceApi;
import com.sybelix.trainingplans.fragments.StartTrainingPlanSelectGoalFragment;
import com.sybelix.trainingplans.fragments.TrainingPlanOverviewFragment;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.InschrijvingModel;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.fragments.SocialShareDialogFragment;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;

import org.greenrobot.eventbus.EventBus;

public class TrainingPlanActivity extends BaseActivity implements TrainingPlanHost, SocialShareConfigProvider {

	public static final String KEY_INSCHRIJVING = "key_inschrijving";

	/**
	 * True only between onStart and onStop; the service callbacks check it before they touch the
	 * UI.
	 */
	private boolean mIsRunning;
	/**
	 * The Application must implement TrainingPlanConfigProvider, or this cast throws
	 * ClassCastException in onCreate.
	 */
	private TrainingPlanConfigProvider mProvider;
	private TrainingPlanModel mTrainingPlanModel = new TrainingPlanModel();
	private SchemaDetailsModel mSchemaDetailsModel;
	private int mEventId;

	@Override
	protected void onStart() {
		super.onStart();
		mIsRunning = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		mIsRunning = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.training_plan_activity);
		mProvider = (TrainingPlanConfigProvider) getApplication();

		setupActionBar();

		mTrainingPlanModel  = new TrainingPlanModel();
		TrainingPlanConfigProvider trainingplanApp = (TrainingPlanConfigProvider) getApplication();

		// Removing the sticky event consumes it, so a later launch does not show the same summary
		// again.
		StatistiekenVoorGebruikerModel.InschrijvingSamenvatting samenvatting = EventBus.getDefault()
				.removeStickyEvent(StatistiekenVoorGebruikerModel.InschrijvingSamenvatting.class);

		if (samenvatting != null) {
			final TrainingPlanOverviewFragment fragment = new TrainingPlanOverviewFragment();
			// The summary is handed to this fragment instance directly, and no back-stack entry is
			// added.
			replaceFragment(R.id.container, fragment, false);
			fragment.setSamenvatting(this, samenvatting);
		} else {
			// After recreation the FragmentManager restores the container, so the service is not
			// called again.
			if (savedInstanceState == null) {
				loadCorrectFragment();
			}
		}
	}

	@Override
	public void onBackPressed() {
		Fragment curFrag = getSupportFragmentManager().findFragmentById(R.id.container);
		// On the goal-selection screen, Back closes the activity instead of taking the
		// fragment-removal path in BaseActivity.
		if (curFrag != null && curFrag instanceof StartTrainingPlanSelectGoalFragment) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	private void setupActionBar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setActionBarConfig(ACTION_BAR_BACK_BUTTON);

	}
	@Override
	protected void onResume() {
		super.onResume();
		// The back-button mode is applied again on each resume.
		setActionBarConfig(ACTION_BAR_BACK_BUTTON);
		final TrainingPlanConfigProvider app = (TrainingPlanConfigProvider) getApplication();
		if (app.isBibClaimedForTrainingPlans()) {
			// The flag is cleared at once so that the next resume does not repeat this branch.
			app.setBibClaimedForTrainingPlans(false);
			final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			if (fragment instanceof StartTrainingPlanSelectGoalFragment) {
				// Detaching and reattaching rebuilds the goal fragment's view so it shows the
				// newly claimed bib.
				getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
			}
			if (!app.isBibClaimForTrainingPlansMandatory()) {
				Intent intent = new Intent(TrainingPlanActivity.this, TrainingPlanWizardActivity.class);
				intent.putExtra(TrainingPlanWizardActivity.EXTRA_FILL_USER_DATA, true);
				// Request code 0; the result comes back as an ActivityResultEvent posted by
				// BaseActivity.onActivityResult.
				startActivityForResult(intent, 0);
			}
		} else if (app.isLoginForTrainingPlans() && app.isLoggedIn()) {
			app.setLoginForTrainingPlans(false);
			// Training plans are already open: home must not open them again.
			app.setContinueToTrainingPlans(false);
			if (app.shouldContinueToBibClaim()) {
				app.startBibClaimForTrainingPlans(TrainingPlanActivity.this);
			}
			app.setContinueToBibClaim(false);
		} else {
			// In every other case a pending login request is dropped.
			app.setLoginForTrainingPlans(false);
		}
	}


		@Override
	protected void onSaveInstanceState(Bundle outState) {
        // Keeps the saved state non-empty: some platform versions drop an empty one.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Load the user's schema from the service and show the overview when it has a name,
	 * otherwise the goal selection. Hide the progress bar if the service reports an error.
	 */
	public void loadCorrectFragment() {
		TrainingServiceApi.getMijnSchema(new ApiCallback<SchemaDetailsModel>() {
					@Override
					public void onSuccess(@Nullable SchemaDetailsModel schemaDetailsModel) {
						Log.d("TrainingPlanActivity", "onSuccess");
						// The callback can arrive after the activity has stopped or is finishing;
						// in that case the result is ignored.
						if (!isFinishing() && mIsRunning) {
							// Any missing link counts as no plan; for example, a Schema with a
							// null Naam opens goal selection.
							if (schemaDetailsModel == null || schemaDetailsModel.Schema == null ||
									schemaDetailsModel.Schema.Naam == null) {
								TrainingPlanActivity.this.replaceFragment(R.id.container, new StartTrainingPlanSelectGoalFragment(), false);
							} else {
								TrainingPlanActivity.this.setTitle(schemaDetailsModel.Schema.Naam);
								mSchemaDetailsModel = schemaDetailsModel;
								TrainingPlanActivity.this.replaceFragment(R.id.container, new TrainingPlanOverviewFragment(), false);
							}
						}
					}

					@Override
					public void onFailure(@NonNull Throwable throwable) {
						Log.d("TrainingPlanActivity", "onFailure: " + throwable.getMessage());
						if (!isFinishing() && mIsRunning) {
							final ProgressBar bar = (ProgressBar) findViewById(R.id.training_plan_activity_progress_bar);
							if (bar != null) {
								bar.setVisibility(View.GONE);
							}
						}
					}
				}
		);
	}

	@Override
	public void downloadSchemaModel(final ApiCallback<SchemaDetailsModel> callback) {
		// Like loadCorrectFragment, the result is kept, so that share has the plan.
		TrainingServiceApi.getMijnSchema(new ApiCallback<SchemaDetailsModel>() {
			@Override
			public void onSuccess(SchemaDetailsModel schemaDetailsModel) {
				// The result is stored even when it is null, which replaces any schema stored
				// earlier.
				mSchemaDetailsModel = schemaDetailsModel;
				callback.onSuccess(schemaDetailsModel);
			}

			@Override
			public void onFailure(Throwable error) {
				callback.onFailure(error);
			}
		});
	}

	@Override
	public TrainingPlanModel getTrainingPlanModel() {
		return mTrainingPlanModel;
	}

	@Nullable
	@Override
	public SchemaDetailsModel getSchemaDetailsModel() {
		return mSchemaDetailsModel;
	}

	@Override
	public void clearBackStack() {
		final FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			final FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
			// Popping inclusively back to the first entry empties the whole back stack; with no
			// entries nothing happens.
			fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public void redirectToWorkoutActivity(@NonNull InschrijvingModel inschrijvingModel) {
		final TrainingPlanConfigProvider app = (TrainingPlanConfigProvider) getApplication();
		// The application decides which workout activity to open.
		final Class clazz = app.getWorkoutActivity();
		final Intent intent = new Intent(this, clazz);
		// The enrolment goes along as a JSON string, to be read back under KEY_INSCHRIJVING.
		intent.putExtra(KEY_INSCHRIJVING, new Gson().toJson(inschrijvingModel));
		intent.putExtra("fromTrainingPlan", true);
		startActivity(intent);
		// Finishing removes this activity, so Back from the workout screen does not return here.
		finish();
	}

	@Override
	public void showShareDialog() {
		// With no named schema loaded yet, the call does nothing.
		if (mSchemaDetailsModel != null && mSchemaDetailsModel.Schema != null &&
				mSchemaDetailsModel.Schema.Naam != null) {
			AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_share));
			final SocialShareDialogFragment fragment = SocialShareDialogFragment.newTrainingPlanInstance(this, mSchemaDetailsModel.Schema.Naam);
			fragment.show(getSupportFragmentManager(), "SocialShareDialog");
		}
	}

	@Override
	public String getUserName() {
		return mProvider.getUserName();
	}

	@Override
	public String getAppName() {
		return mProvider.getAppName();
	}

	@Override
	public Integer getEventId() {
		return mProvider.getEventId();
	}

	@Override
	public Context getContext() {
		// The application context is returned, not the activity, so it can outlive this screen.
		return getApplicationContext();
	}
}

/*
 * Declares what a host app must give the training plans code. That covers app, device and user
 * identity, the API endpoint, event ids, locale and LCID, race distance and date, and plus status.
 * It also covers the activity classes to launch and the flags that steer the login and bib-claim
 * steps before a plan starts. The interface holds no state, so each implementer keeps these flags
 * and values itself.
 */
package com.sybelix.trainingplans.interfaces;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;

public interface TrainingPlanConfigProvider
{
	/**
	 * These two values are the plan types passed as trainingPlanType to canStartTrainingPlan.
	 */
	public static final int STANDARD_TRAINING_PLAN = 0;
	public static final int CUSTOM_TRAINING_PLAN = 1;

	public String getAppName();

	public String getDeviceGuid();

	public String getUserName();

	public String getUserGuid();

	public String getApiEndpoint();

	public boolean isEventApp();

	public Integer getEventId();

	public Integer getParentEventId();

	public String getLCID();

	public boolean isLoggedIn();

	public int getRaceDistanceMeters();

	public long getRaceDateMsUtc();

	public boolean userHasPlus();

	public Class getLoginActivity();

	public Class getWorkoutActivity();

	public void startBibClaimForTrainingPlans(Context context);
	public boolean isBibClaimed();
	public boolean isBibClaimedForTrainingPlans();
	public void setBibClaimedForTrainingPlans(boolean bibClaimed);
	/**
	 * The answer comes back asynchronously through apiCallback rather than as a return value.
	 */
	public void canStartTrainingPlan(int trainingPlanType, AppCompatActivity activity, ApiCallback<GenericModel> apiCallback);
	public void setContinueToTrainingPlans(boolean continueToTrainingPlans);
	public void setContinueToBibClaim(boolean continueToBibClaim);

	public void setLoginForTrainingPlans(boolean continueAfterLogin);
	public boolean isLoginForTrainingPlans();

	public boolean shouldContinueToBibClaim();

	public boolean isBibClaimForTrainingPlansMandatory();

	public boolean enableSocialShares();

	public Locale getLocale();
}

/*
 * Shows the goal picker for a new training plan: one panel per race distance, get-fit and
 * lose-weight panels, a wizard button, a YOU marker on the panel nearest the app's race distance,
 * and a participant call-to-action. Settings come from the application cast to
 * TrainingPlanConfigProvider, which decides whether panels take taps and whether the
 * call-to-action shows. A panel tap goes through getTrainingPlansToDisplay, which either opens the
 * reused level fragment and starts the plan request with that fragment's callback, or asks the
 * user to log in first. The wizard and bib-claim paths leave this screen through other activities.
 */
package com.sybelix.trainingplans.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.activities.TrainingPlanWizardActivity;
import com.sybelix.trainingplans.api.TrainingServiceApi;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import nl.sybelix.common.AnalyticsWrapper;

public class StartTrainingPlanSelectGoalFragment extends BaseFragment{

    /**
     * Created on the first goal tap and reused afterwards, so each tap retargets the same level
     * fragment and its callback instead of building a new one.
     */
    private StartTrainingPlanSelectLevelFragment mSelectLevelFragment;

    @Override
    public String getActionBarTitle() {
        return getString(R.string.training_plan_select_goal);
    }

    @Override
    public int getActionBarConfig() {
        return 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.training_plan_select_goal_fragment,null);

        TextView noPlusWarning = (TextView)v.findViewById(R.id.training_plan_select_goal_no_plus_warning);
        // Shown only when userHasPlus returns false.
        noPlusWarning.setVisibility(mAppConfig.userHasPlus() ? View.GONE: View.VISIBLE);

        LinearLayout pnl5k = (LinearLayout) v.findViewById(R.id.pnl5k);
        LinearLayout pnl10k = (LinearLayout) v.findViewById(R.id.pnl10k);
        LinearLayout pnl15k = (LinearLayout) v.findViewById(R.id.pnl15k);
        LinearLayout pnl10EM = (LinearLayout) v.findViewById(R.id.pnl10EM);
        LinearLayout pnlhalfmarathon = (LinearLayout) v.findViewById(R.id.pnlhalfmarathon);
        LinearLayout pnlmarathon = (LinearLayout) v.findViewById(R.id.pnlmarathon);
        LinearLayout pnlgetfit = (LinearLayout) v.findViewById(R.id.pnlgetfit);
        LinearLayout pnlloseweight = (LinearLayout) v.findViewById(R.id.pnlloseweight);
        Button wizardButton = (Button)v.findViewById(R.id.training_plan_select_goal_wizard_button);

        // The host application must implement TrainingPlanConfigProvider, or this cast throws
        // ClassCastException; it is final so the click listeners below can capture it.
        final TrainingPlanConfigProvider provider = (TrainingPlanConfigProvider)getActivity().getApplication();

        // Locked state: when plans require a claimed bib in an event app and none is claimed, no
        // listeners are attached, so every panel and the wizard button ignore taps. Dimming to
        // half opacity happens only from API 11 up, because View.setAlpha does not exist below it;
        // older devices get unresponsive panels that look normal.
        if (provider.isBibClaimForTrainingPlansMandatory() && provider.isEventApp() && !provider.isBibClaimed()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                pnl5k.setAlpha(0.5f);
                pnl10k.setAlpha(0.5f);
                pnl15k.setAlpha(0.5f);
                pnl10EM.setAlpha(0.5f);
                pnlhalfmarathon.setAlpha(0.5f);
                pnlmarathon.setAlpha(0.5f);
                pnlgetfit.setAlpha(0.5f);
                pnlloseweight.setAlpha(0.5f);
                wizardButton.setAlpha(0.5f);
            }
        } else {
            // Race panels request type 1 with the distance in meters; the get-fit and lose-weight
            // panels send types 5 and 4 with a null distance.
            pnl5k.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTrainingPlansToDisplay(1, 5000);
                }
            });

            pnl10k.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTrainingPlansToDisplay(1, 10000);
                }
            });

            pnl15k.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTrainingPlansToDisplay(1, 15000);
                }
            });

            pnl10EM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTrainingPlansToDisplay(1, 16093);
                }
            });

            pnlhalfmarathon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTrainingPlansToDisplay(1, 21097);
                }
            });

            pnlmarathon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTrainingPlansToDisplay(1, 42195);
                }
            });

            pnlgetfit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTrainingPlansToDisplay(5, null);
                }
            });

            pnlloseweight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTrainingPlansToDisplay(4, null);
                }
            });

            wizardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent toStartTrainingPlanWizard = new Intent(getActivity(), TrainingPlanWizardActivity.class);
                    // Reads the claim state at tap time, not when the view was built.
                    toStartTrainingPlanWizard.putExtra("fillUserData", provider.isBibClaimed());
                    // Started from the activity, so the result with request code 0 reaches the
                    // host activity's onActivityResult rather than this fragment's.
                    getActivity().startActivityForResult(toStartTrainingPlanWizard, 0);
                }
            });
        }

        int raceDistance = provider.getRaceDistanceMeters();

        // Zero or below means no race distance is set, and no panel gets the marker.
        if (raceDistance > 0) {
            LinearLayout layout = null;

            // Each threshold sits just below a panel's distance, so the race falls on the largest
            // panel it reaches: 42195 picks marathon, 16093 passes 15900 and picks 10EM, 15000
            // passes 14900 and picks 15k, and anything from 1 to 9900, such as 8000, picks 5k.
            if (raceDistance > 35000) {
                layout = pnlmarathon;
            }
            else if (raceDistance > 20000) {
                layout = pnlhalfmarathon;
            }
            else if (raceDistance > 15900) {
                layout = pnl10EM;
            }
            else if (raceDistance > 14900) {
                layout = pnl15k;
            }
            else if (raceDistance > 9900) {
                layout = pnl10k;
            }
            else {
                layout = pnl5k;
            }

            setYouOnLayout(layout);
        }

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_choose_goal));

        // True only when no bib is claimed, the app is an event app, the event id differs from
        // 1147 and the parent event id differs from 1358; a claimed bib hides the call-to-action
        // regardless.
        boolean shouldDisplayParticipantCta = provider.isBibClaimed() ? false : provider.isEventApp() && (provider.getEventId() != 1147 && provider.getParentEventId() != 1358) ? true : false;

        if (shouldDisplayParticipantCta) {
            v.findViewById(R.id.layout_participant_cta).setVisibility(View.VISIBLE);

            int ctaLabelText;

            // Both the label and the button text switch on whether a bib claim is mandatory for
            // plans.
            if (provider.isBibClaimForTrainingPlansMandatory()) {
                ctaLabelText = R.string.training_plan_goal_this_feature_only_participants;
            } else {
                ctaLabelText = R.string.training_plan_goal_are_you_participant;
            }

            ((TextView)v.findViewById(R.id.participant_cta_text_top)).setText(ctaLabelText);

            int ctaButtonText = provider.isBibClaimForTrainingPlansMandatory() ? R.string.training_plan_goal_connect_bib_to_start_plan : R.string.training_plan_goal_connect_bib_to_get_plan;

            TextView ctaButton = (TextView)v.findViewById(R.id.participant_cta_button);
            ctaButton.setText(ctaButtonText);
            ctaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same login gate as getTrainingPlansToDisplay: go on when logged in or when
                    // no login activity is configured. A claimed bib goes straight to the wizard
                    // with fillUserData true; otherwise the provider starts the bib claim.
                    if (provider.isLoggedIn() || provider.getLoginActivity() == null) {
                        if (provider.isBibClaimed()) {
                            Intent toStartTrainingPlanWizard = new Intent(getActivity(), TrainingPlanWizardActivity.class);

                            toStartTrainingPlanWizard.putExtra("fillUserData", true);

                            getActivity().startActivityForResult(toStartTrainingPlanWizard, 0);
                        } else {
                            mAppConfig.startBibClaimForTrainingPlans(getActivity());
                        }
                    } else {
                        // The dialog can only be left through OK, which sets continueToBibClaim,
                        // continueToTrainingPlans and loginForTrainingPlans to true before opening
                        // the login screen with hideSkipForNow.
                        new AlertDialog.Builder(getActivity(), R.style.MyAlertDialog)
                                .setTitle(getString(R.string.login))
                                .setMessage(getString(R.string.training_plan_activity_account_needed))
                                .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Class loginActivity = provider.getLoginActivity();
                                        provider.setContinueToBibClaim(true);
                                        provider.setContinueToTrainingPlans(true);
                                        provider.setLoginForTrainingPlans(true);
                                        Intent i = new Intent(getActivity(),loginActivity);
                                        i.putExtra("hideSkipForNow",true);
                                        startActivity(i);
                                    }
                                }).setCancelable(false).show();
                    }
                }
            });

        } else {
            // INVISIBLE rather than GONE keeps the call-to-action's space in the layout.
            v.findViewById(R.id.layout_participant_cta).setVisibility(View.INVISIBLE);
        }

        return v;
    }

    /**
     * Replaces the last child of the given panel with a YOU label that carries a white arrow on
     * its right. The panel must have at least one child, since removeViewAt gets the index
     * childCount - 1.
     */
    private void setYouOnLayout(LinearLayout layout){
        TextView txtYou = new TextView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.rightMargin = (int)getResources().getDimension(R.dimen.margin_xlarge);
        txtYou.setLayoutParams(params);
        txtYou.setPadding((int) getResources().getDimension(R.dimen.margin_medium), 0,0,0);
        txtYou.setText(R.string.training_plan_goal_YOU);
        txtYou.setTextColor(getResources().getColor(R.color.white));
        txtYou.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        txtYou.setGravity(Gravity.CENTER_VERTICAL);

        int size = (int) getResources().getDimension(R.dimen.icon_size_smallest);
        Drawable iconArrow = getResources().getDrawable(R.drawable.arrow_right);
        // Bounds must be set before draw, since a Drawable paints only into its bounds; this
        // renders the arrow into a size-by-size ARGB bitmap so its alpha can be used below.
        iconArrow.setBounds(0,0,size,size);
        Bitmap mutableBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        iconArrow.draw(canvas);

        // Tint the arrow white by keeping only its alpha channel
        Bitmap alphaMask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas alphaMaskCanvas = new Canvas(alphaMask);
        alphaMaskCanvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // DST_IN keeps the white destination only where the arrow has alpha, scaled by that alpha,
        // so a fully transparent arrow pixel yields a transparent result pixel.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        alphaMaskCanvas.drawBitmap(mutableBitmap,0f,0f,paint);

        BitmapDrawable drawable = new BitmapDrawable(getResources(),alphaMask);
        // setCompoundDrawables uses these bounds as given, unlike the WithIntrinsicBounds variant,
        // so they must be set before the call.
        drawable.setBounds(0,0,size,size);

        txtYou.setCompoundDrawables(null,null,drawable,null);

        layout.removeViewAt(layout.getChildCount() - 1);
        layout.addView(txtYou);
    }

    /**
     * Opens the level list for a goal and starts the plan request, or asks for login first. type
     * and distance go unchanged to both setTypeAndDistance and TrainingServiceApi.getTrainingPlan;
     * distance may be null.
     */
    public void getTrainingPlansToDisplay(int type, Integer distance){
        final TrainingPlanConfigProvider provider = (TrainingPlanConfigProvider)getActivity().getApplication();
        if (provider.isLoggedIn() || provider.getLoginActivity() == null) {
            if (mSelectLevelFragment == null) {
                mSelectLevelFragment = new StartTrainingPlanSelectLevelFragment();
            }
            mSelectLevelFragment.setTypeAndDistance(type, distance);
            // getCallBack, evaluated for the request below, sets the level fragment's loading
            // flag: if that fragment's onResume runs while the flag is set it shows progress, and
            // if the data arrives first the list is built instead.
            mFragmentListener.replaceFragment(R.id.container, mSelectLevelFragment,
                    R.anim.fragment_slide_in_from_right,R.anim.fragment_slide_out_from_left,R.anim.fragment_slide_in_from_left,R.anim.fragment_slide_out_right,true);
            TrainingServiceApi.getTrainingPlan(type, distance,
                    mSelectLevelFragment.getCallBack());
        } else {
            new AlertDialog.Builder(getActivity(), R.style.MyAlertDialog)
                    .setTitle(getString(R.string.login))
                    .setMessage(getString(R.string.training_plan_activity_account_needed))
                    .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Class loginActivity = provider.getLoginActivity();
                            // Only this flag differs from the participant button's dialog, which
                            // sets it to true.
                            provider.setContinueToBibClaim(false);
                            provider.setContinueToTrainingPlans(true);
                            provider.setLoginForTrainingPlans(true);
                            Intent i = new Intent(getActivity(),loginActivity);
                            i.putExtra("hideSkipForNow",true);
                            startActivity(i);
                        }
                    }).setCancelable(false).show();
        }
    }

}

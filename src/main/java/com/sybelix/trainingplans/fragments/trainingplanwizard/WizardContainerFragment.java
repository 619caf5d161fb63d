/*
 * Runs a four-page training-plan wizard in a ViewPager, with a top bar of step circles, check
 * marks, titles and connecting progress bars, plus Previous, Next, Create plan and Save buttons.
 * onCreateView builds the pages and adapter through initViewPager, then wires the buttons and the
 * top bar. Each page change goes through onPageSelected, which updates the buttons and top bar
 * and, on reaching the schedule page, requests a plan preview. Moving forward by Next, by tapping
 * a circle or by dragging runs checkPageValidation on the current page first. Saving starts from
 * the Save button after a canStartTrainingPlan check, or from a successful PurchaseCompleteEvent
 * received while the fragment is started.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.api.TrainingServiceApi;
import com.sybelix.trainingplans.interfaces.PurchaseCompleteEvent;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;

import java.util.ArrayList;
import java.util.Arrays;

import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Holds the wizard pages and drives navigation between them; mTrainingPlanModel, mAppConfig and
 * mContext are inherited from WizardBaseFragment.
 */
public class WizardContainerFragment extends WizardBaseFragment {

    private static final String TAG = WizardContainerFragment.class.getSimpleName();
    /**
     * Matches the four pages added in initViewPager and the four circles, checks and titles in the
     * top bar.
     */
    private static final int NUMBER_OF_STEPS = 4;
    /**
     * Position of WizardSaveTrainingPlanFragment, the last page added in initViewPager; arriving
     * here triggers the preview request.
     */
    private static final int INDEX_NR_SCHEDULE = 3;
    private ViewPager mViewPager;
    public static final String ARG_FILL_USER_DATA = "fillUserData";
    /**
     * Three bars connect four circles: bar i fills once the current step is past i, so step 2
     * fills bars 0 and 1 and empties bar 2.
     */
    private ProgressBar mProgressBars[] = new ProgressBar[3];
    private TextView mCircleTextViews[] = new TextView[NUMBER_OF_STEPS];
    private ImageView mCheckViews[] = new ImageView[NUMBER_OF_STEPS];
    private TextView mTitleTextViews[] = new TextView[NUMBER_OF_STEPS];

    private Drawable mWhiteCircle;
    private Drawable mGreyCircle;

    private Button mNextButton;
    private Button mPreviousButton;
    private Button mSaveButton;
    private Button mCreatePlanButton;

    /**
     * Kept pointing at the live schedule page by the adapter's instantiateItem, because it
     * receives the preview callback and the showProgress calls.
     */
    private WizardSaveTrainingPlanFragment mScheduleFragment;

    /**
     * Same list instance the adapter reads and updates, so index lookups here see restored page
     * instances.
     */
    private ArrayList<WizardBaseFragment> mFragments;
    private FragmentStatePagerAdapter mFragmentAdapter;

    // set when the user starts dragging, so the current page is validated once per drag
    private boolean mShouldValidate;

    public WizardContainerFragment() {
    }

    /**
     * The flag is read in initViewPager; when true, every page gets setPrefillUserData(true).
     */
    public static WizardContainerFragment newInstance(boolean fillUserData) {
        WizardContainerFragment fragment = new WizardContainerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FILL_USER_DATA, fillUserData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String validateInput() {
        // The container has no fields of its own to check; page input is checked through
        // checkPageValidation, which calls each page's inputIsValid.
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a PurchaseCompleteEvent posted while the
        // fragment is stopped is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_container_fragment, container, false);

        Resources resources = getResources();
        // White marks the current step's circle and grey the steps after it, in
        // handleTopBarChange.
        mWhiteCircle = resources.getDrawable(R.drawable.circle_white);
        mGreyCircle = resources.getDrawable(R.drawable.transparant_white_circle);

        mViewPager = (ViewPager) v.findViewById(R.id.training_plan_wizard_viewpager);
        // Builds the pages and the adapter before the buttons and top bar that refer to them are
        // wired.
        initViewPager(mViewPager);

        // Buttons
        mNextButton = (Button) v.findViewById(R.id.training_plan_wizard_next);
        mPreviousButton = (Button) v.findViewById(R.id.training_plan_wizard_previous);
        mCreatePlanButton = (Button) v.findViewById(R.id.training_plan_wizard_continue);
        mSaveButton = (Button) v.findViewById(R.id.training_schedule_dialog_save_button);

        initTopBar(v);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only advances when the current page reports valid input; ViewPager clamps an
                // index past the last page, so Next on the final page stays put.
                if (checkPageValidation()) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                }
            }
        });

        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            }
        });

        mCreatePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go straight to the schedule page without validating
                mViewPager.setCurrentItem(INDEX_NR_SCHEDULE, true);
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving continues only when the returned model has IsOk set; a false result or a
                // failure leaves the wizard unchanged. saveTrainingPlan is also reached from
                // onEvent.
                mAppConfig.canStartTrainingPlan(1, (AppCompatActivity) getActivity(), new ApiCallback<GenericModel>() {
                        @Override
                        public void onSuccess(GenericModel genericModel) {
                            if (genericModel.IsOk) {
                                saveTrainingPlan();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                        }
                    });
            }
        });

        return v;
    }

    private void saveTrainingPlan() {
        // Indeterminate and cancelable; cancelling only dismisses the dialog, while the save
        // request keeps running.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.saving), getString(R.string.saving), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        // Sends the options the pages collected in the inherited mTrainingPlanModel.
        TrainingServiceApi.save(mTrainingPlanModel.Options, new ApiCallback<TrainingPlanModel>() {
            @Override
            public void onSuccess(TrainingPlanModel trainingPlanModel) {
                // A detached fragment has no activity to use, so the callback returns before
                // touching the dialog or any UI.
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                if (trainingPlanModel.IsOk) {
                    // take user to the actual overview now that everything is created
                    ((TrainingPlanHost) getActivity()).clearBackStack();
                    Intent intent = new Intent(getActivity(), TrainingPlanActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                } else {
                    // The server rejected the plan, so its own Message is shown as the error text.
                    DialogHelpers.showFoutMelding(getActivity(), getString(R.string.error), trainingPlanModel.Message);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Logged before the isAdded check, so the failure is recorded even when the
                // fragment has been detached.
                Log.d(TAG, "onFailure: " + error.getMessage());
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                DialogHelpers.showFoutMelding(getActivity(), getString(R.string.error), getString(R.string.dialog_shared_network_error_title));
            }
        });
    }

    @Subscribe
    public void onEvent(PurchaseCompleteEvent event) {
        // A successful purchase goes straight to saving without repeating the canStartTrainingPlan
        // check; otherwise an error dialog is shown through the inherited mContext.
        if (event.isOk) {
            saveTrainingPlan();
        } else {
            DialogHelpers.showFoutMelding(mContext, "Fout", "Er ging iets fout tijdens de aankoop. Er is geen geld afgeschreven, probeer het later nog eens.");
        }
    }

    /**
     * Finds the top bar views and makes every circle and check mark a shortcut to its step, then
     * draws the initial state for step 0.
     */
    private void initTopBar(View v) {
        mProgressBars[0] = (ProgressBar) v.findViewById(R.id.training_plan_wizard_progress1);
        mProgressBars[1] = (ProgressBar) v.findViewById(R.id.training_plan_wizard_progress2);
        mProgressBars[2] = (ProgressBar) v.findViewById(R.id.training_plan_wizard_progress3);

        mCircleTextViews[0] = (TextView) v.findViewById(R.id.training_plan_circle_value_1);
        mCircleTextViews[1] = (TextView) v.findViewById(R.id.training_plan_circle_value_2);
        mCircleTextViews[2] = (TextView) v.findViewById(R.id.training_plan_circle_value_3);
        mCircleTextViews[3] = (TextView) v.findViewById(R.id.training_plan_circle_value_4);

        mCheckViews[0] = (ImageView) v.findViewById(R.id.training_plan_check_1);
        mCheckViews[1] = (ImageView) v.findViewById(R.id.training_plan_check_2);
        mCheckViews[2] = (ImageView) v.findViewById(R.id.training_plan_check_3);
        mCheckViews[3] = (ImageView) v.findViewById(R.id.training_plan_check_4);

        int i = 0;
        for (TextView t : mCircleTextViews) {
            t.setClickable(true);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The step comes from the tapped view's position in the array: tapping the
                    // third circle gives 2. The jump happens only if the page being left is valid,
                    // and this also applies to backward jumps.
                    final int i = Arrays.asList(mCircleTextViews).indexOf(v);
                    if (checkPageValidation()) {
                        mViewPager.setCurrentItem(i);
                    }
                }
            });
            i++;
        }
        for (ImageView t : mCheckViews) {
            t.setClickable(true);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same lookup for the check marks, which replace the circles of steps already
                    // passed.
                    final int i = Arrays.asList(mCheckViews).indexOf(v);
                    if(checkPageValidation()) {
                        mViewPager.setCurrentItem(i);
                    }
                }
            });
            i++;
        }

        mTitleTextViews[0] = (TextView) v.findViewById(R.id.wizard_container_title_text1);
        mTitleTextViews[1] = (TextView) v.findViewById(R.id.wizard_container_title_text2);
        mTitleTextViews[2] = (TextView) v.findViewById(R.id.wizard_container_title_text3);
        mTitleTextViews[3] = (TextView) v.findViewById(R.id.wizard_container_title_text4);

        // Draws the first step as current before any page change event arrives.
        handleTopBarChange(0);
    }

    private void initViewPager(ViewPager viewPager) {
        mFragments = new ArrayList<>();
        // The order of these adds fixes the page indices 0 to 3, with the schedule page last at
        // INDEX_NR_SCHEDULE.
        mFragments.add(new WizardSetGoalFragment());
        mFragments.add(new WizardAboutYouFragment());
        mFragments.add(new WizardPreferencesFragment());
        mScheduleFragment = new WizardSaveTrainingPlanFragment();
        mFragments.add(mScheduleFragment);

        // pass the fillUserData argument on to every page
        boolean prefill = false;
        // Missing arguments or a missing key both leave prefill false.
        Bundle args = getArguments();
        if (args != null) {
            prefill = args.getBoolean(ARG_FILL_USER_DATA, false);
        }
        if (prefill) {
            for (WizardBaseFragment fragment : mFragments) {
                fragment.setPrefillUserData(true);
            }
        }

        // Uses the child fragment manager because the pages live inside this fragment.
        mFragmentAdapter = new WizardFragmentAdapter(getChildFragmentManager(), mFragments);
        viewPager.setAdapter(mFragmentAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll callback, so the soft keyboard is dismissed as soon as a
                // swipe or programmatic move begins.
                hideKeyboard();
                // position equal to the current item with a positive offset means the view is
                // moving toward the next page. mShouldValidate limits this to one check per drag,
                // and the result is not used, so the swipe itself is not blocked here.
                if (position == mViewPager.getCurrentItem() && positionOffset > 0 && mShouldValidate) {
                    Log.d(TAG, "validating...");
                    mShouldValidate = false;
                    checkPageValidation();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // showTrainingPlanSchedule also updates buttons and top bar for the schedule page;
                // the two calls below then run with the same position.
                if (position == INDEX_NR_SCHEDULE) {
                    showTrainingPlanSchedule();
                }
                handleButtonVisibility(position);
                handleTopBarChange(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // Set here and cleared in onPageScrolled after the first validation of the
                        // drag; the idle state changes nothing.
                        mShouldValidate = true;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                } // switch
            } // onPageScrollStateChanged
        });
    } // initViewPager

    /**
     * Returns false when the current page is not yet added and resumed, so navigation waits until
     * that page is ready as well as valid.
     */
    private boolean checkPageValidation() {
        int currentPage = mViewPager.getCurrentItem();
        Fragment fragment = mFragments.get(currentPage);
        if (fragment.isAdded() && fragment.isResumed()) {
            WizardBaseFragment page = (WizardBaseFragment) fragment;
            if (page.inputIsValid()) {
                return true;
            }
        }
        return false;
    } // checkPageValidation

    private void hideKeyboard() {
        // hide keyboard
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs a view and an activity, so it is only safe while the fragment's view exists, which
        // holds for the pager callbacks that call it.
        inputManager.hideSoftInputFromWindow(this.getView().getWindowToken(), InputMethodManager.SHOW_FORCED);
    }

    /**
     * Example for currentStep 2: bars 0 and 1 animate to the maximum and bar 2 to zero, checks 0
     * and 1 replace their circles, title 2 is opaque and the rest half-transparent, circles 2 and
     * 3 show "3" and "4", with circle 3 grey and circle 2 white. At step 3 all three bars fill.
     */
    private void handleTopBarChange(int currentStep) {
        // All bars share the maximum of the first bar.
        int max = mProgressBars[0].getMax();
        // update progress bars
        for (int i = 0; i < currentStep; i++) {
            moveProgressBar(mProgressBars[i], max);
        }
        for (int i = currentStep; i < mProgressBars.length; i++) {
            moveProgressBar(mProgressBars[i], 0);
        }

        // update check marks (all checked up and until current position)
        for (int i = 0; i < currentStep; i++) {
            mCheckViews[i].setVisibility(View.VISIBLE);
            mCircleTextViews[i].setVisibility(View.GONE);
        }

        // opacity on not visible topbar texts to indicate current position
        for (int i = 0; i < NUMBER_OF_STEPS; i++) {
            mTitleTextViews[i].setAlpha((currentStep == i) ? 1.0f : 0.5f);
        }

        // update circles (current and also grey the ones after this)
        for (int i = currentStep; i < NUMBER_OF_STEPS; i++) {
            mCircleTextViews[i].setText(Integer.toString(i + 1));
            mCircleTextViews[i].setVisibility(View.VISIBLE);
            mCheckViews[i].setVisibility(View.GONE);
            if (i > currentStep) {
                mCircleTextViews[i].setBackgroundDrawable(mGreyCircle);
            }
        } // for
        // Set after the loop so the current circle is white even if it had been grey from an
        // earlier, lower step.
        mCircleTextViews[currentStep].setBackgroundDrawable(mWhiteCircle);
    } // handleTopBarChange

    /**
     * Four cases by position: 0 is the first page, size minus 2 is the last input page, which
     * shows Create plan, and size minus 1 is the schedule page, which shows Save. Any other
     * position gets Previous and Next. The schedule page's progress indicator is switched on with
     * every change.
     */
    private void handleButtonVisibility(int position) {
        mScheduleFragment.showProgress(true);
        if (position == 0) {
            // hide previous button, show next
            // visibility instead of gone to avoid jumping
            mPreviousButton.setVisibility(View.INVISIBLE);
            mPreviousButton.setEnabled(false);
            // make sure to keep the next button in same place
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setEnabled(true);

            // no save button or create plan button
            mCreatePlanButton.setVisibility(View.INVISIBLE);
            mCreatePlanButton.setEnabled(false);
            mSaveButton.setVisibility(View.GONE);
        }
        else if (position == mFragments.size() - 2) {
            // last input page, show previous button useful in case incorrect entries
            mPreviousButton.setEnabled(true);
            mPreviousButton.setVisibility(View.VISIBLE);
            // hide the next button, because of the big create plan button
            mNextButton.setVisibility(View.INVISIBLE);
            mNextButton.setEnabled(false);

            mCreatePlanButton.setVisibility(View.VISIBLE);
            mCreatePlanButton.setEnabled(true);
            mSaveButton.setVisibility(View.GONE);
        }
        else if (position == mFragments.size() - 1) {
            // last item, show previous button useful in case incorrect entries
            mPreviousButton.setEnabled(true);
            mPreviousButton.setVisibility(View.VISIBLE);
            // hide the next button, because of the big save button
            mNextButton.setVisibility(View.INVISIBLE);
            mNextButton.setEnabled(false);

            mCreatePlanButton.setVisibility(View.INVISIBLE);
            mCreatePlanButton.setEnabled(false);
            mSaveButton.setVisibility(View.VISIBLE);
        } else {
            mPreviousButton.setEnabled(true);
            mPreviousButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setEnabled(true);

            // hide create plan button in all cases except for the last input page
            mCreatePlanButton.setVisibility(View.INVISIBLE);
            mCreatePlanButton.setEnabled(false);
            mSaveButton.setVisibility(View.GONE);
        }
    }

    private void showTrainingPlanSchedule() {
        // disable immediately, so we don't click it again
        mCreatePlanButton.setEnabled(false);
        // fetch a preview of the training plan
        TrainingServiceApi.submitTrainingPlan(mTrainingPlanModel.Options, mScheduleFragment.getCallback());
        // move to the schedule page
        setPage(INDEX_NR_SCHEDULE);
        handleButtonVisibility(INDEX_NR_SCHEDULE);
        handleTopBarChange(INDEX_NR_SCHEDULE);
    } // showTrainingPlanSchedule

    /**
     * Moves the wizard to the given page.
     * @param pageIndex index of page to go to (0=first)
     */
    public void setPage(int pageIndex) {
        // Guards calls made before onCreateView has created the pager.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(pageIndex);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Fragment fragment = mFragments.get(mFragments.size() - 1);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "onHiddenChanged");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * Steps back one page without validation and returns true. On the first page it returns false
     * so the caller can handle back itself.
     */
    public boolean onBackPressed() {
        boolean result = false;
        if (mViewPager.getCurrentItem() > 0) {
            result = true;
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
        // true when the wizard handled the back press by going to the previous page
        return result;
    }

    // Animate the progress of the target ProgressBar up to the value.
    private void moveProgressBar(ProgressBar progressBar, int value) {
        // On API 11 and up, the progress property is animated over 750 ms from its current value
        // to the target, slowing toward the end; older versions jump straight to the target.
        if (Build.VERSION.SDK_INT >= 11) {
            ObjectAnimator animation =
                    ObjectAnimator.ofInt(progressBar, "progress",
                            value);
            animation.setDuration(750);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        } else {
            // Prior to API 11.
            progressBar.setProgress(value);
        }
    }


    /**
     * Supplies the pre-built pages by position from the shared list; getCount follows that list's
     * size.
     */
    private class WizardFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * This is the same list instance as the outer mFragments. getItem returns the pre-built
         * page objects, and instantiateItem replaces them with any restored instances.
         */
        private ArrayList<WizardBaseFragment> mFragments;

        public WizardFragmentAdapter(FragmentManager fm, ArrayList<WizardBaseFragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The manager may hand back a restored page instead of the pre-built one, so the list
            // keeps whichever instance is actually in use.
            WizardBaseFragment fragment = (WizardBaseFragment) super.instantiateItem(container, position);
            // Writing the live instance back keeps checkPageValidation and mScheduleFragment
            // working with the page actually on screen after a restore.
            mFragments.set(position, fragment);
            if (position == INDEX_NR_SCHEDULE) {
                mScheduleFragment = (WizardSaveTrainingPlanFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}

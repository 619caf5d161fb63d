/*
 * Shows the user's enrolled training plan as a list of calendar days grouped into week sections
 * and scrolls it to today. Every onResume calls loadSchema. If the plan details and enrollments
 * are already cached, it reuses them. Otherwise it gets the plan details from the host activity,
 * downloading them if needed, and then fetches the enrollments from the training service.
 * displayData expands the enrollments into one row per day, inserts generated rest days marked
 * with Id -1, and groups the rows by WeekInPlan. Tapping a real training opens a workout detail
 * fragment and starts loading its details; the menu offers share and delete. A newly followed plan
 * summary, when set, causes StartTrainingPlanSelectedDialog to appear once per fragment instance
 * after the list is displayed.
 */
package com.sybelix.trainingplans.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.adapters.SeperatedTrainingListOverviewAdapter;
import com.sybelix.trainingplans.adapters.TrainingPlanOverviewSimpleAdapter;
import com.sybelix.trainingplans.api.TrainingServiceApi;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.SchemaModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.util.DateUtil;
import nl.sybelix.common.util.DrawableUtil;

import org.joda.time.DateTime;

public class TrainingPlanOverviewFragment extends BaseFragment {
    //region Fields

    private static final String TAG = TrainingPlanOverviewFragment.class.getName();
    private ListView mListView;
    private SeperatedTrainingListOverviewAdapter mSeperatedListAdapter;
    private LinearLayout mProgressContainer;
    /**
     * Together with mSchemaDetailsModel this acts as a cache: when both are set, loadSchema skips
     * the network. displayData treats the first and last entries as the plan's start and end.
     */
    private List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> mInschrijvingen;
    private SchemaDetailsModel mSchemaDetailsModel;
    /**
     * When set, triggers the plan-selected dialog after the first successful display.
     */
    private SchemaModel.SchemaSamenvatting mFollowingNewTrainingSchemaSamenvatting;
    /**
     * Keeps that dialog from appearing again when displayData runs on later resumes.
     */
    private boolean newPlanDialogHasBeenShown = false;
    //endregion

    //region Lifecycle

    public String getActionBarTitle() {
        return getString(R.string.training_plans);
    }

    @Override
    public int getActionBarConfig() {
        return 1;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // May still be null here; in that case loadSchema asks the host to download it.
        mSchemaDetailsModel = ((TrainingPlanHost) getActivity()).getSchemaDetailsModel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.training_plan_overview_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_overview));

        mListView = (ListView) v.findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StatistiekenVoorGebruikerModel.InschrijvingSamenvatting samenvatting
                        = (StatistiekenVoorGebruikerModel.InschrijvingSamenvatting) mSeperatedListAdapter.getItem(position);
                // Id -1 marks a generated rest day
                if (samenvatting.Id == -1) {
                    Log.d(TAG, "samenvatting.Id == -1");
                } else {
                    startDetailFragment(samenvatting);
                }

            }
        });

        mProgressContainer = (LinearLayout) v.findViewById(R.id.training_plan_overview_progress_container);

        registerForContextMenu(mListView);
        return v;
    }


    /**
     * The detail fragment is put in place first so that the request below can deliver its result
     * through that fragment's own callback.
     */
    private void startDetailFragment(StatistiekenVoorGebruikerModel.InschrijvingSamenvatting samenvatting) {
        Log.d(TAG, "startDetailFragment");
        TrainingPlanWorkoutDetailFragment fragment = new TrainingPlanWorkoutDetailFragment();
        fragment.setSamenvatting(samenvatting);
        // The fragment is placed before the details request starts, so its view exists when the
        // result arrives through the detail fragment's own callback.
        TrainingPlanActivity activity = (TrainingPlanActivity) getActivity();
        activity.replaceFragment(R.id.container, fragment, true);
        TrainingServiceApi.getInschrijvingDetails(samenvatting.Id, null, null, null, fragment.getCallback());
    }


    @Override
    public void onResume() {
        super.onResume();
        loadSchema();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu so that only this fragment's set is shown and nothing
        // is duplicated.
        menu.clear();

        TrainingPlanConfigProvider _provider = (TrainingPlanConfigProvider) getActivity().getApplication();
        if (_provider.enableSocialShares()) {
            inflater.inflate(R.menu.training_overview_menu, menu);
        } else {
            inflater.inflate(R.menu.training_overview_menu_no_share, menu);
        }
        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        // Both menu resources must define action_delete, because the item is tinted without a null
        // check.
        deleteItem.setIcon(DrawableUtil.setTint(mContext, R.drawable.delete, R.color.trainingplanButtonTextColor));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than share and delete sets this to false, so other handlers can process
        // it.
        boolean consumed = true;

        // Handle item selection
        TrainingPlanHost activity = (TrainingPlanHost) getActivity();

        if (item.getItemId() == R.id.action_share) {
            activity.showShareDialog();
        } else if (item.getItemId() == R.id.action_delete) {
            AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_training_plan_delete));

            DialogHelpers.showConfirmMessagebox(getActivity(),
                    getString(R.string.training_plan_delete_dialog_title),
                    getString(R.string.training_plan_delete_dialog_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Without loaded plan details there is no SchemaUserId to send, so
                                // the failure toast is shown instead.
                                if (mSchemaDetailsModel == null) {
                                    Toast.makeText(getActivity(), getString(R.string.training_plan_delete_failed_message), Toast.LENGTH_LONG).show();
                                } else {
                                    TrainingServiceApi.delete("", mSchemaDetailsModel.SchemaUserId, new ApiCallback<GenericModel>() {
                                        @Override
                                        public void onSuccess(GenericModel genericModel) {
                                            // Only an ok response starts a new
                                            // TrainingPlanActivity and finishes the current one;
                                            // any other response does nothing.
                                            if (genericModel.IsOk) {
                                                Intent intent = new Intent(getActivity(), TrainingPlanActivity.class);
                                                getActivity().startActivity(intent);
                                                getActivity().finish();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Throwable error) {
                                            Toast.makeText(getActivity(), getString(R.string.training_plan_delete_failed_message), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    });

        } else {
            consumed = false;
        }

        return consumed;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    //endregion

    public void loadSchema() {
        // Cache hit: both pieces were loaded earlier, so the list is rebuilt without any request.
        if (mSchemaDetailsModel != null && mInschrijvingen != null) {
            displayData();
        } else {
            // The spinner stays visible until displayData or showLoadError hides it.
            showProgress(true);
            TrainingPlanHost trainingPlanHost = (TrainingPlanHost) getActivity();
            mSchemaDetailsModel = trainingPlanHost.getSchemaDetailsModel();
            if (mSchemaDetailsModel == null) {
                trainingPlanHost.downloadSchemaModel(new ApiCallback<SchemaDetailsModel>() {
                    @Override
                    public void onSuccess(SchemaDetailsModel schemaDetailsModel) {
                        mSchemaDetailsModel = schemaDetailsModel;
                        loadTrainingen();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        showLoadError(error);
                    }
                });
            } else {
                loadTrainingen();
            }
        }
    }

    /**
     * A null result or an empty enrollment list hands control to the activity's
     * loadCorrectFragment and builds no list; otherwise the enrollments are cached and displayed.
     */
    private void loadTrainingen() {
        TrainingServiceApi.getMijnTrainingen(new ApiCallback<StatistiekenVoorGebruikerModel>() {
            @Override
            public void onSuccess(StatistiekenVoorGebruikerModel model) {
                if (model == null || model.Inschrijvingen.size() == 0) {
                    FragmentActivity activity = getActivity();
                    // The response can arrive after this fragment is detached, in which case
                    // getActivity returns null.
                    if (activity != null && activity instanceof TrainingPlanActivity) {
                        ((TrainingPlanActivity) activity).loadCorrectFragment();
                    }
                } else {
                    mInschrijvingen = model.Inschrijvingen;
                    displayData();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                showLoadError(error);
            }
        });
    }


    /**
     * Shows the spinner or the list, never both at once.
     */
    private void showProgress(boolean showProgress) {
        mProgressContainer.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        mListView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
    }

    private void showLoadError(Throwable error) {
        Log.e(TAG, "Loading failed", error);
        // Skips UI work if the fragment was detached before the failure arrived.
        if (getActivity() != null) {
            showProgress(false);
            Toast.makeText(getActivity(), R.string.dialog_shared_network_error_title, Toast.LENGTH_LONG).show();
        }
    }


    private void displayData() {
        if (getActivity() != null && mInschrijvingen != null) {
            mSeperatedListAdapter = new SeperatedTrainingListOverviewAdapter(getActivity(), mSchemaDetailsModel);

            Date start = mInschrijvingen.get(0).Date;
            Date end = mInschrijvingen.get(mInschrijvingen.size() - 1).Date;

            // Without a start date there is no first day to count from, so the list is not built.
            if (start == null) {
                Log.e(TAG, "Start date is null!");
                showProgress(false);
                return;
            }
            // Only logged; Joda's DateTime treats a null instant as now, so a null end makes the
            // days run up to today.
            if (end == null) Log.e(TAG, "End date is null!");

            // Moves end to the start of the following day so the last training day still passes
            // the before(end) test. For example, Mon 9:00 to Wed 9:00 becomes an end of Thu 0:00,
            // which gives rows for Mon, Tue and Wed.
            end = new DateTime(end).withTimeAtStartOfDay().plusDays(1).toDate();

            // Starts at the start date's time of day in the default time zone, and each
            // DAY_OF_YEAR step keeps that time.
            GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTime(start);

            int currentWeek = 0;

            // Build one entry per day, filling days without a training with rest days
            List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting>
                    allDaysInSamenvatting = new ArrayList<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting>();
            while (gcal.getTime().before(end)) {
                boolean dateHasTraining = false;
                // The first enrollment found on a given day wins; a second enrollment on the same
                // day gets no row of its own. currentWeek follows the last training found so rest
                // days inherit its week, for example Mon and Wed in week 1 make Tue a week 1 rest
                // day.
                for (StatistiekenVoorGebruikerModel.InschrijvingSamenvatting inschrijvingSamenvatting : mInschrijvingen) {
                    Date trainingDate = inschrijvingSamenvatting.Date;
                    if (trainingDate != null && DateUtil.areDatesOnSameDay(trainingDate, gcal.getTime())) {
                        allDaysInSamenvatting.add(inschrijvingSamenvatting);
                        dateHasTraining = true;
                        currentWeek = inschrijvingSamenvatting.WeekInPlan;
                        break;
                    }
                }
                if (!dateHasTraining) {

                    StatistiekenVoorGebruikerModel.InschrijvingSamenvatting samenvatting
                            = new StatistiekenVoorGebruikerModel().new InschrijvingSamenvatting();
                    // The item click handler checks this Id and ignores taps on rest days.
                    samenvatting.Id = -1;
                    samenvatting.Titel = getString(R.string.training_plan_overview_rest);
                    samenvatting.WeekInPlan = currentWeek;
                    samenvatting.Date = gcal.getTime();
                    // Rest days before today are shown as completed.
                    if (DateUtil.isDayBeforeToday(gcal.getTime())) {
                        samenvatting.IsCompleted = true;
                    }
                    allDaysInSamenvatting.add(samenvatting);
                }
                gcal.add(Calendar.DAY_OF_YEAR, 1);
            }


            // Group the days into one section per week
            List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting>
                    currentSection = new ArrayList<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting>();
            // A new section starts whenever WeekInPlan changes. For example, weeks 1,1,2 give
            // sections 1:[a,b] and 2:[c], while weeks 1,2,1 give three sections.
            currentWeek = 0;
            for (StatistiekenVoorGebruikerModel.InschrijvingSamenvatting inschrijvingSamenvatting : allDaysInSamenvatting) {
                if (inschrijvingSamenvatting.WeekInPlan != currentWeek) {

                    // The first change leaves an empty section behind, and this check skips it.
                    if (!currentSection.isEmpty())
                        mSeperatedListAdapter.addSection(currentWeek, currentSection,
                                new TrainingPlanOverviewSimpleAdapter(getActivity(), currentSection, mAppConfig.getLocale()));

                    currentSection = new ArrayList<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting>();
                    currentWeek = inschrijvingSamenvatting.WeekInPlan;
                }
                currentSection.add(inschrijvingSamenvatting);
            }
            // Adds the last week, which the loop never closes.
            if (!currentSection.isEmpty()) {
                mSeperatedListAdapter.addSection(currentWeek, currentSection,
                        new TrainingPlanOverviewSimpleAdapter(getActivity(), currentSection, mAppConfig.getLocale()));
            }

            showProgress(false);
            mListView.setAdapter(mSeperatedListAdapter);

            // Runs after setAdapter so that the row positions exist.
            scrollToToday(allDaysInSamenvatting);

            tryShowFollowingNewTrainingPlanDialog();
        } else {
            Log.e(TAG, "error in displayData");
        }
    }

    /**
     * Centres today's row by offsetting it by half the list height minus half an assumed 48dp row.
     * For example, a 1000px list at density 2 gives 500 - 48 = 452px from the top. If several rows
     * fall on today, the last one wins.
     */
    private void scrollToToday(List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> allDaysInSamenvatting) {
        final int h1 = mListView.getHeight();
        final int h2 = DpConverter.dpToPx(48);


        for (int i = 0; i < allDaysInSamenvatting.size(); i++) {
            StatistiekenVoorGebruikerModel.InschrijvingSamenvatting day = allDaysInSamenvatting.get(i);

            if (DateUtil.areDatesOnSameDay(new Date(), day.Date)) {
                mListView.setSelectionFromTop(i, h1 / 2 - h2 / 2);
            }
        }
    }


    public void setFollowingNewTrainingSchemaSamenvatting(SchemaModel.SchemaSamenvatting schemaSamenvatting) {
        this.mFollowingNewTrainingSchemaSamenvatting = schemaSamenvatting;
    }

    private void tryShowFollowingNewTrainingPlanDialog() {
        // Shows the dialog at most once per fragment instance, and only if a plan summary was
        // supplied.
        if (mFollowingNewTrainingSchemaSamenvatting != null && !newPlanDialogHasBeenShown) {
            StartTrainingPlanSelectedDialog dialog = new StartTrainingPlanSelectedDialog();
            dialog.setSchemaSamenvatting(mFollowingNewTrainingSchemaSamenvatting);
            dialog.show(getActivity().getSupportFragmentManager(), null);
            newPlanDialogHasBeenShown = true;
        }
    }

    /**
     * Does the same as startDetailFragment, but uses the passed activity instead of this
     * fragment's host and changes no field of this fragment.
     */
    public void setSamenvatting(TrainingPlanActivity trainingPlanActivity, StatistiekenVoorGebruikerModel.InschrijvingSamenvatting samenvatting) {
        TrainingPlanWorkoutDetailFragment fragment = new TrainingPlanWorkoutDetailFragment();
        fragment.setSamenvatting(samenvatting);
        trainingPlanActivity.replaceFragment(R.id.container, fragment, true);
        TrainingServiceApi.getInschrijvingDetails(samenvatting.Id, null, null, null, fragment.getCallback());
    }
}

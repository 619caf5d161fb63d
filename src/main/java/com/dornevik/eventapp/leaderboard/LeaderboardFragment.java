/*
 * Shows an event's race leaderboards: creating the view fetches the leaderboard definitions, fills
 * the race spinner, picks a race and fetches that race's leaderboard, then lists the positions of
 * one timeline. While the fragment is resumed, a Handler re-fetches the current race every 15
 * seconds until onPause removes its callbacks. Three view-state methods (showProgress, setError,
 * showLoginWarning) switch the same views between the list, a message and a login prompt.
 * mCurrentDefinition is shared by the spinner, the refresh runnable, rendering and the login
 * result, and several of them read its Id or Name without a null check.
 */
package com.dornevik.eventapp.leaderboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventLiveServiceApi;
import com.dornevik.eventapp.api.models.leaderboards.GetLeaderboardListResponse;
import com.dornevik.eventapp.api.models.leaderboards.GetLeaderboardResponse;
import com.dornevik.eventapp.api.models.leaderboards.Leaderboard;
import com.dornevik.eventapp.api.models.leaderboards.LeaderboardDefinition;
import com.dornevik.eventapp.api.models.leaderboards.LeaderboardPosition;
import com.dornevik.eventapp.api.models.leaderboards.LeaderboardRace;
import com.dornevik.eventapp.api.models.leaderboards.LeaderboardTimeline;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.livetracking.fragments.ParticipantDetailFragment;
import com.dornevik.eventapp.onboarding.fragments.StartOnboardingFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.fragments.SocialShareDialogFragment;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;
import nl.sybelix.common.util.StringUtil;

import retrofit2.Call;

import timber.log.Timber;

/**
 * Also acts as a SocialShareConfigProvider; the user name, app name, event id and context it
 * returns come from the app and from ConfigManager.
 */
public class LeaderboardFragment extends BaseFragment implements SocialShareConfigProvider {

    @BindView(R.id.leaderboard_list_view)
    ListView mListView;
    @BindView(R.id.leaderboard_pnl_header)
    LinearLayout mHeader;
    @BindView(R.id.leaderboard_progress_layout)
    LinearLayout mErrorLayout;
    @BindView(R.id.leaderboard_loading_or_error_text)
    TextView mErrorText;
    @BindView(R.id.leaderboard_disclaimer)
    View mDisclaimer;

    @BindView(R.id.button_login)
    Button mLoginButton;

    @BindView(R.id.leaderboard_fragment_race_distance_textview)
    TextView mTextRaceDistance;
    @BindView(R.id.leaderboard_fragment_race_name_textview)
    TextView mTextRaceName;
    @BindView(R.id.leaderboard_progress_race_indicator)
    ProgressBar mProgressRaceIndicator;
    @BindView(R.id.leaderboard_races_spinner)
    Spinner mRacesSpinner;

    private LeaderboardAdapter mLeaderAdapter;
    private GetLeaderboardResponse mLeaderboardResponse;
    private LeaderboardDefinition mCurrentDefinition;
    /**
     * After each reset to false, the next onItemSelected only sets this to true and loads nothing,
     * so the race already chosen by selectLeaderboardToDisplay is not fetched twice; later
     * selections clear the list and load the picked race.
     */
    private boolean mSpinnerEnabled = false;

    /**
     * Both calls are held so onStop can cancel requests still in flight.
     */
    private Call getLeaderboardListCall;
    private Call getLeaderboardCall;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.leaderboard_fragment, container, false);
        ButterKnife.bind(this, v);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_leaderboard));

        // Tapping the header opens the race spinner's dropdown.
        mHeader.setOnClickListener(view -> mRacesSpinner.performClick());
        mLoginButton.setOnClickListener(view -> onLoginButtonClick());

        mRacesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AnalyticsWrapper.sendButtonPressEvent(getString(nl.sybelix.common.R.string.analytics_button_press_leaderboard_select_race));
                if (mSpinnerEnabled) {
                    mCurrentDefinition = (LeaderboardDefinition) parent.getAdapter().getItem(position);
                    // Old rows are cleared before the new race is requested, so stale positions do
                    // not stay under the new race.
                    mLeaderAdapter.emptyData();
                    getLeaderBoard(mCurrentDefinition.Id);
                } else {
                    mSpinnerEnabled = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // The subclass shows the disclaimer only when the timeline has at least one position; a
        // null timeline or an empty one hides it.
        mLeaderAdapter = new LeaderboardAdapter(getActivity()) {
            @Override
            public void setData(int displayMode, LeaderboardTimeline timeline) {
                super.setData(displayMode, timeline);
                mDisclaimer.setVisibility(!(timeline == null || timeline.Positions.size() == 0) ? View.VISIBLE : View.GONE);
            }
        };
        mListView.setAdapter(mLeaderAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            AnalyticsWrapper.sendButtonPressEvent(getString(nl.sybelix.common.R.string.analytics_button_press_leaderboard_select_athlete));
            showLiveTrackingDialog(position);
        });

        // The definition list is fetched on every view creation, which starts the whole load
        // chain.
        getLeaderboardList();

        return v;
    }

    private void onLoginButtonClick() {
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            StartOnboardingFragment startOnboardingFragment = StartOnboardingFragment.newInstance(true);
            if (!startOnboardingFragment.isAdded()) {
                // Request code 58314 is matched again in onActivityResult, where result code 12
                // reloads the current race.
                startOnboardingFragment.setTargetFragment(this, 58314);
                startOnboardingFragment.show(fm, "");
            }
        } catch (Exception ex) {
            // Any failure to show the dialog is only logged, and the screen stays as it is.
            Timber.e(ex, "Could not show account dialog!");
        }
    }

    private void getLeaderboardList() {
        showProgress(true);

        // The event id comes from an integer resource, not from ConfigManager.
        getLeaderboardListCall = EventLiveServiceApi.getLeaderboardList(getResources().getInteger(com.sybelix.trainingplans.R.integer.config_event_id), new ApiCallback<GetLeaderboardListResponse>() {
            @Override
            public void onSuccess(GetLeaderboardListResponse model) {
                showProgress(false);
                // Reset before the new adapter is set, so the selection callback that follows is
                // swallowed.
                mSpinnerEnabled = false;
                Activity activity = getActivity();
                // If the fragment is detached, the spinner keeps its old adapter, but the race is
                // still picked and fetched below.
                if (activity != null) {
                    mRacesSpinner.setAdapter(new LeaderboardSpinnerAdapter(activity, model.Definitions));
                }
                if (model.Definitions != null && !model.Definitions.isEmpty()) {
                    selectLeaderboardToDisplay(model.Definitions);
                } else {
                    // With no definitions, the message depends on whether live tracking is
                    // available now; the header is hidden because there is no race to show.
                    if (EventApp.getApp().getLiveTrackingManager().isLiveTrackingAvailableNow()) {
                        setError(R.string.event_timing_leaderboard_no_positions_available, false);
                    } else {
                        setError(R.string.event_timing_leaderboard_race_not_started_yet, false);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                setError(R.string.event_timing_leaderboards_error_text, false);
            }
        });
    }

    /**
     * Selects the first live race, or the first race when none is live, and loads its leaderboard.
     */
    private void selectLeaderboardToDisplay(List<LeaderboardDefinition> Leaderboards) {
        int indexForSpinner = 0;
        for (int i = 0; i < Leaderboards.size(); i++) {
            LeaderboardDefinition leaderboard = Leaderboards.get(i);
            if (leaderboard.IsLive) {
                mCurrentDefinition = leaderboard;
                indexForSpinner = i;
                break;
            }
        }

        // The fallback applies only when mCurrentDefinition is still null, so a definition kept
        // from an earlier load survives when no race is live.
        if (mCurrentDefinition == null) {
            mCurrentDefinition = Leaderboards.get(0);
        }

        // Index 0 is the spinner's default position, so it is only moved for a later race.
        // Example: [A not live, B live, C live] gives B and index 1.
        if (indexForSpinner != 0) {
            mRacesSpinner.setSelection(indexForSpinner);
        }

        getLeaderBoard(mCurrentDefinition.Id);
    }

    /**
     * Replaces the main container with the tapped participant's detail screen. Rows without a
     * registration do nothing except the analytics report.
     */
    private void showLiveTrackingDialog(int position) {
        LeaderboardPosition person = mLeaderAdapter.getItem(position);
        if (person != null && person.Registration != null) {
            Timber.d("Clicked: " + person.Registration.Bibtag);
            mFragmentListener.replaceFragment(R.id.main_activity_container, ParticipantDetailFragment.newForceUpdateInstance(person.Registration, null));
        }
        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_leaderboard));
    }

    private void showSocialShareDialog(LeaderboardPosition person) {
        SocialShareDialogFragment dialog = SocialShareDialogFragment.newLiveTrackingInstance(this, person.Registration.DisplayName, person.ChipCode);
        dialog.show(getFragmentManager(), "social_share");
    }

    /**
     * Created in onResume, which runs before onPause uses it.
     */
    private Handler mHandler;

    @Override
    public void onResume() {
        super.onResume();

        if (mHandler == null) {
            mHandler = new Handler();
        }
        // Clearing pending callbacks first keeps repeated resumes from starting a second refresh
        // loop.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(mRunnable);

        EventApp.getApp().getLiveTrackingManager().onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each run re-fetches the current race if one is chosen, then schedules itself again after
     * 15000 ms. Until the definitions arrive it only reschedules. Each fetch replaces
     * getLeaderboardCall without cancelling the previous one.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentDefinition != null) {
                getLeaderBoard(mCurrentDefinition.Id);
            }
            mHandler.postDelayed(this, 15000);
        }
    };

    /**
     * When not logged in, only the login prompt is shown and no request is made. On success the
     * response is stored and rendered by setLeaderboardList.
     */
    private void getLeaderBoard(long raceId) {

        if (!EventApp.getApp().isLoggedIn()) {
            showLoginWarning();
        } else {
            showProgress(true);
            getLeaderboardCall = EventLiveServiceApi.getLeaderboard(getResources().getInteger(com.sybelix.trainingplans.R.integer.config_event_id), raceId, new ApiCallback<GetLeaderboardResponse>() {
                @Override
                public void onSuccess(GetLeaderboardResponse model) {
                    showProgress(false);
                    mLeaderboardResponse = model;
                    setLeaderboardList();

                }

                @Override
                public void onFailure(Throwable error) {
                    // Unlike the list failure, the header stays visible, so another race can still
                    // be picked.
                    setError(R.string.event_timing_leaderboards_error_text, true);
                }
            });
        }
    }

    private void setLeaderboardList() {

        // A missing response or leaderboard, or no races, shows the race name and a message with
        // the header hidden.
        if (mLeaderboardResponse == null || mLeaderboardResponse.Leaderboard == null || mLeaderboardResponse.Leaderboard.Races == null || mLeaderboardResponse.Leaderboard.Races.length == 0) {
            mTextRaceName.setText(mCurrentDefinition.Name);
            if (EventApp.getApp().getLiveTrackingManager().isLiveTrackingAvailableNow()) {
                setError(R.string.event_timing_leaderboard_no_positions_available, false);
            } else {
                setError(R.string.event_timing_leaderboard_race_not_started_yet, false);
            }
            return;
        }

        mTextRaceName.setText(mCurrentDefinition.Name);

        LeaderboardTimeline currentTimeline = null;
        LeaderboardRace currentRace = null;

        // The break leaves only the inner loop, so a later race overwrites an earlier match.
        // Example: R1 with T1 empty and T2 filled, plus R2 with T1 filled, gives R2/T1, the first
        // filled timeline of the last race that has one.
        for (LeaderboardRace race: mLeaderboardResponse.Leaderboard.Races) {
            for (LeaderboardTimeline timeline: race.Timelines) {
                if ((timeline.Positions != null) && (!timeline.Positions.isEmpty())) {
                    currentRace = race;
                    currentTimeline = timeline;
                    break;
                }
            }
        }

        // Both are assigned together, so both fall back to the first race and its first timeline
        // when no timeline has positions.
        if (currentRace == null) {
            currentRace = mLeaderboardResponse.Leaderboard.Races[0];
        }

        if (currentTimeline == null) {
            currentTimeline = mLeaderboardResponse.Leaderboard.Races[0].Timelines[0];
        }

        // In grouped mode the distance label shows the leader's last timeline name. If it is
        // empty, the previous label text stays. Display modes other than these two leave the label
        // unchanged.
        if (mLeaderboardResponse.Leaderboard.DisplayMode == Leaderboard.LeaderboardMode.GroupedPerTimeline.getValue()) {
            LeaderboardPosition firstPosition = null;

            if (currentTimeline.Positions != null && !currentTimeline.Positions.isEmpty()) {
                firstPosition = currentTimeline.Positions.get(0);
            }

            if (firstPosition != null && StringUtil.isNotNullOrEmpty(firstPosition.LastTimelineName)) {
                mTextRaceDistance.setText(firstPosition.LastTimelineName);
            }
        } else if (mLeaderboardResponse.Leaderboard.DisplayMode == Leaderboard.LeaderboardMode.Simplified.getValue()) {
            // In simplified mode, a timeline short of the race's total distance shows the "of"
            // string followed by the total. A timeline at the finish distance shows its own
            // distance. Both use the "#.#" pattern with default locale symbols.
            if (currentTimeline.DistanceFromStartInMeters != currentRace.TotalDistanceInM) {
                 mTextRaceDistance.setText(getString(R.string.training_plan_overview_of) + " " + RunDataFormatter.getFormattedDistanceInKmOrMile(currentRace.TotalDistanceInM, true, new DecimalFormat("#.#", new DecimalFormatSymbols())));
            } else {
                 mTextRaceDistance.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(currentTimeline.DistanceFromStartInMeters, true, new DecimalFormat("#.#", new DecimalFormatSymbols())));
            }
        }

        // Here the header stays, because the race is known but has no positions yet.
        if (currentTimeline.Positions == null || currentTimeline.Positions.isEmpty()) {
            if (EventApp.getApp().getLiveTrackingManager().isLiveTrackingAvailableNow()) {
                setError(R.string.event_timing_leaderboard_no_positions_available, true);
            } else {
                setError(R.string.event_timing_leaderboard_race_not_started_yet, true);
            }
            return;

        } else {
            // The maximum is always the last timeline of the first race, not of currentRace.
            // Example: a maximum of 42195 with the current timeline at 21100 fills the bar about
            // halfway.
            mProgressRaceIndicator.setMax(mLeaderboardResponse.Leaderboard.Races[0].Timelines[mLeaderboardResponse.Leaderboard.Races[0].Timelines.length - 1].DistanceFromStartInMeters);
            mProgressRaceIndicator.setProgress(currentTimeline.DistanceFromStartInMeters);

            // Through the override in onCreateView, this also makes the disclaimer visible again.
            mLeaderAdapter.setData(mLeaderboardResponse.Leaderboard.DisplayMode, currentTimeline);
        }
    }

    @Override
    public Toolbar getToolbar() {
        // Returns null before the view exists or after it is destroyed.
        View view = getView();
        return view != null ? (Toolbar) view.findViewById(R.id.shared_toolbar) : null;
    }

    @Override
    public String getActionBarTitle() {
        return getString(nl.sybelix.common.R.string.leaderboards);
    }

    @Override
    public int getActionBarConfig() {
        return 2;
    }

    /**
     * Shows the list and header and hides the message, login button and disclaimer. The race name
     * becomes the loading text only while loading. With false, the text set earlier stays.
     */
    public void showProgress(boolean isLoading) {
        mListView.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
        mErrorText.setText(R.string.event_timing_leaderboard_loading);
        mProgressRaceIndicator.setIndeterminate(isLoading);
        mDisclaimer.setVisibility((View.GONE));

        if (isLoading) {
            mTextRaceName.setText(R.string.event_timing_leaderboard_loading);
        }
        mTextRaceName.setVisibility(View.VISIBLE);
        mLoginButton.setVisibility((View.GONE));
        mHeader.setVisibility(View.VISIBLE);
    }

    /**
     * showHeader decides whether the header, the tap target that opens the spinner, stays visible
     * over the message.
     */
    public void setError(int resourceId, boolean showHeader) {
        mListView.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mHeader.setVisibility(showHeader ? View.VISIBLE : View.GONE);
        mProgressRaceIndicator.setIndeterminate(false);
        mErrorText.setVisibility(View.VISIBLE);

        mErrorText.setText(resourceId);
        mDisclaimer.setVisibility(View.GONE);
        mLoginButton.setVisibility((View.GONE));
    }

    /**
     * Hides the list and race name and shows the message with the login button. The text is a
     * literal string, not a string resource.
     */
    public void showLoginWarning() {
        mListView.setVisibility(View.GONE);
        mDisclaimer.setVisibility(View.GONE);
        mTextRaceName.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mHeader.setVisibility(View.VISIBLE);
        mLoginButton.setVisibility(View.VISIBLE);
        mErrorText.setVisibility(View.VISIBLE);
        mProgressRaceIndicator.setIndeterminate(false);

        mErrorText.setText("You need to be logged in to view the leaderboards.");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancel pending requests
        if (getLeaderboardCall != null) {
            getLeaderboardCall.cancel();
        }
        if (getLeaderboardListCall != null) {
            getLeaderboardListCall.cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 12 from the dialog started with request code 58314 reloads the current race,
        // which goes through the login check again.
        if (requestCode == 58314 && resultCode == 12) {
            getLeaderBoard(mCurrentDefinition.Id);
        }
    }

    @Override
    public String getUserName() {
        return EventApp.getApp().getUserName();
    }

    @Override
    public String getAppName() {
        // The app name and event id for sharing come from the event configuration held by
        // ConfigManager.
        return ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name;
    }

    @Override
    public Integer getEventId() {
        return ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id;
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }
}

/*
 * Shows an event's overall results as a sectioned list, one section per race, and lets a logged-in
 * user search by name or bib in a second list that takes its place while the search action is
 * expanded. Loading starts in onCreateView: the overall results request fills the main adapter,
 * and only after it succeeds are results for followed and currently tracked participants fetched
 * and inserted into that same adapter. Tapping a participant row posts it sticky on the EventBus
 * and opens the detail fragment, and a ResultsSectionClickEvent received on the bus opens its url
 * in a browser fragment. The bus registration made in onStart is undone in onStop, which also
 * cancels pending requests.
 */
package com.dornevik.eventapp.results;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventLiveServiceApi;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.api.models.results.GetOverallResultsResponse;
import com.dornevik.eventapp.api.models.results.GetPersonalResultsResponse;
import com.dornevik.eventapp.api.models.results.GetSearchResultsResponse;
import com.dornevik.eventapp.api.models.results.ParticipantResult;
import com.dornevik.eventapp.api.models.results.RaceResults;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.fragments.BrowserFragment;
import com.dornevik.eventapp.livetracking.fragments.ParticipantDetailFragment;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;
import com.dornevik.eventapp.livetracking.settings.StringableRegistration;
import com.dornevik.eventapp.ui.adapters.SeparatedResultsListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public class ResultsFragment extends BaseFragment {
    private LinearLayout mProgressContainer;
    private ListView mListView;
    private ListView mSearchListView;
    private LinearLayout mResultListContainer;
    private LinearLayout mSearchHelpContainer;
    private MenuItem mSearchItem;
    private SearchView mSearchView;
    private View mNoResultsView;
    private SeparatedResultsListAdapter separatedListAdapter;
    private SeparatedResultsListAdapter separatedSearchListAdapter;
    /**
     * Each request is held so onStop can cancel it; the search call is also cancelled whenever a
     * newer query starts.
     */
    private Call getResultsCall;
    private Call getResulstsByExternalIdCall;
    private Call getResulstsByNameOrBibCall;
    private Button seeAllResultsButton;

    @Override
    public Toolbar getToolbar() {
        View view = getView();
        return view != null ? (Toolbar) view.findViewById(R.id.shared_toolbar) : null;
    }

    @Override
    public String getActionBarTitle() {
        return getString(nl.sybelix.common.R.string.results);
    }

    @Override
    public int getActionBarConfig() {
        return 2;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means onEvent receives section clicks only
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without this, onCreateOptionsMenu never runs, so the search item and its listeners would
        // not be set up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

        // A field stays null until its request is first made, so each call is cancelled only if it
        // was started.
        if(getResulstsByExternalIdCall != null) {
            getResulstsByExternalIdCall.cancel();
        }

        if(getResultsCall != null) {
            getResultsCall.cancel();
        }

        if(getResulstsByNameOrBibCall != null) {
            getResulstsByNameOrBibCall.cancel();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.results_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_personal_results));

        mProgressContainer = (LinearLayout)v.findViewById(R.id.results_fragment_loading_container);
        mResultListContainer = (LinearLayout) v.findViewById(R.id.results_list_container);
        mListView = (ListView)v.findViewById(R.id.results_list);
        mSearchListView = (ListView)v.findViewById(R.id.results_search_list);

        seeAllResultsButton = (Button) v.findViewById(R.id.results_see_all_results_button);

        mSearchHelpContainer = (LinearLayout )v.findViewById(R.id.results_search_help);

        mListView.setOnItemClickListener(mItemClickListener);
        mSearchListView.setOnItemClickListener(mItemClickListener);

        mNoResultsView = v.findViewById(R.id.results_loading_or_error_text);

        // Runs on every view creation, so coming back to this fragment fetches the results again.
        getResultsList();

        return v;
    }

    /**
     * Shared by the main and search lists; the adapter is read from the clicked parent, so the
     * same code serves whichever list was tapped.
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Both lists only ever get a SeparatedResultsListAdapter in this class, which keeps
            // this cast valid.
            SeparatedResultsListAdapter adapter = (SeparatedResultsListAdapter)parent.getAdapter();

            Object itemObject = adapter.getItem(position);

            // Section rows return other item types and are ignored here.
            if(itemObject instanceof ParticipantResult) {
                final ParticipantResult result = (ParticipantResult) itemObject;
                startDetailActivity(result);
            }
        }
    };

    private void startDetailActivity(@Nullable ParticipantResult result) {
        if (result != null) {
            // The detail fragment gets no arguments, so the result travels through the bus; a
            // sticky post stays available to a subscriber that registers after it is posted. The
            // registration picks the runner's race; otherwise a leftover one would.
            EventBus.getDefault().postSticky(result.Registration);
            EventBus.getDefault().postSticky(result);
            mFragmentListener.replaceFragment(R.id.main_activity_container, new ParticipantDetailFragment());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first leaves only this fragment's items, instead of adding to whatever menu was
        // already inflated.
        menu.clear();
        inflater.inflate(R.menu.results_fragment_menu, menu);

        mSearchItem = menu.findItem(R.id.search_results);

        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        // Both submit and every text change search; performSearch cancels the previous request so
        // only the latest query fills the list. Returning false leaves the default SearchView
        // handling in place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                performSearch(newText);
                return false;
            }
        });
        mSearchView.setQueryHint(getString(nl.sybelix.common.R.string.search));

        MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                boolean result = false;
                if(EventApp.getApp().isLoggedIn()){
                    mActionBarFragmentListener.setTitle("");
                    AnalyticsWrapper.sendButtonPressEvent(getString(nl.sybelix.common.R.string.analytics_screen_personal_results_search));

                    showSearch();
                    result = true;
                }
                return result;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing restores the title and brings back the main list.
                mActionBarFragmentListener.setTitle(getString(nl.sybelix.common.R.string.results));

                hideSearch();
                return true;
            }
        });
    }

    /**
     * A null or empty query does nothing, so clearing the text keeps the last search results and
     * help text as they were.
     */
    private void performSearch(final String query) {

        if(!StringUtil.isNullOrEmpty(query)) {
            if(getResulstsByNameOrBibCall != null) {
                getResulstsByNameOrBibCall.cancel();
            }
            showProgress(true);

            getResulstsByNameOrBibCall = EventLiveServiceApi.getResultsByNameOrBib(ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id, query, new ApiCallback<GetSearchResultsResponse>() {
                @Override
                public void onSuccess(GetSearchResultsResponse getSearchResultsResponse) {
                    mSearchHelpContainer.setVisibility(View.INVISIBLE);
                    showProgress(false);

                    // A new adapter per response replaces the previous results instead of
                    // appending to them, with one section per race.
                    separatedSearchListAdapter = new SeparatedResultsListAdapter(getContext());
                    for (RaceResults raceResult : getSearchResultsResponse.RaceResults) {
                        separatedSearchListAdapter.addSection(raceResult, new ResultsAdapter(getContext(), raceResult));
                    }

                    mSearchListView.setAdapter(separatedSearchListAdapter);
                }

                @Override
                public void onFailure(Throwable error) {
                    showProgress(false);
                    // On failure the help container stays visible but shows the no-results text
                    // instead of the search hint.
                    showNoSearchResults();
                }
            });
        }
    }

    private void showSearchHelp() {
        mSearchHelpContainer.setVisibility(View.VISIBLE);

        TextView headerText = (TextView)mSearchHelpContainer.findViewById(R.id.results_search_header_text);
        headerText.setText(getString(R.string.event_timing_live_tracking_search_header));
    }

    private void showNoSearchResults() {

        if(getActivity() == null || !isAdded()) {
            //The callback may arrive after the fragment is no longer attached
            return;
        }

        mSearchHelpContainer.setVisibility(View.VISIBLE);

        TextView headerText = (TextView)mSearchHelpContainer.findViewById(R.id.results_search_header_text);
        headerText.setText(getString(R.string.event_timing_live_tracking_no_search_results));
    }

    /**
     * The help text shows until the first successful search hides it.
     */
    private void showSearch() {
        showSearchHelp();
        mResultListContainer.setVisibility(View.INVISIBLE);
        mSearchListView.setVisibility(View.VISIBLE);

        AnalyticsWrapper.sendButtonPressEvent(getString(nl.sybelix.common.R.string.analytics_button_press_personal_results_search));
    }

    private void hideSearch() {
        mResultListContainer.setVisibility(View.VISIBLE);
        mSearchListView.setVisibility(View.INVISIBLE);
        mSearchHelpContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns true when the press closed the search, false to leave the press to the caller.
     */
    public boolean onBackPressed() {
        if(mSearchListView.getVisibility() == View.VISIBLE) {

            // Collapsing also fires onMenuItemActionCollapse, which restores the title and calls
            // hideSearch as well.
            MenuItemCompat.collapseActionView(mSearchItem);

            hideSearch();
            return true;
        } else {
            //Propagate event
            return false;
        }
    }

    /**
     * Shows the spinner, then fetches overall results for the configured event; both callbacks
     * hide the spinner again.
     */
    private void getResultsList() {
        showProgress(true);
        getResultsCall = EventLiveServiceApi.getResults(ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id, new ApiCallback<GetOverallResultsResponse>() {
            @Override
            public void onSuccess(GetOverallResultsResponse getOverallResultsResponse) {
                showProgress(false);
                // A null response, null race list or empty race list all show the no-results view.
                if(getOverallResultsResponse == null || getOverallResultsResponse.RaceResults == null || getOverallResultsResponse.RaceResults.size() == 0) {
                    mNoResultsView.setVisibility(View.VISIBLE);
                } else {
                    mNoResultsView.setVisibility(View.INVISIBLE);

                    if(!StringUtil.isNullOrEmpty(getOverallResultsResponse.ResultsUrl)) {
                        seeAllResultsButton.setVisibility(View.VISIBLE);
                        // The lambda keeps the response, so the button opens that response's
                        // ResultsUrl.
                        seeAllResultsButton.setOnClickListener((view) -> {
                            mFragmentListener.replaceFragment(R.id.main_activity_container,
                                    BrowserFragment.newInstance(getString(nl.sybelix.common.R.string.results), getOverallResultsResponse.ResultsUrl, false));
                        });
                    } else {
                        seeAllResultsButton.setVisibility(View.INVISIBLE);
                    }

                    // Stored in a field because the personal results callback inserts into this
                    // same adapter.
                    separatedListAdapter = new SeparatedResultsListAdapter(getContext());
                    for(RaceResults raceResult : getOverallResultsResponse.RaceResults) {
                        separatedListAdapter.addSection(raceResult, new ResultsAdapter(getContext(), raceResult));
                    }

                    mListView.setAdapter(separatedListAdapter);

                    // Started only after the adapter is set on the list, so the inserts always
                    // have a target.
                    getLiveTrackingParticipantsResults();

                    if(getOverallResultsResponse.RaceResults == null && getOverallResultsResponse.RaceResults.isEmpty()) {
                        mNoResultsView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                showProgress(false);
                mNoResultsView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds one set of external ids from the saved followed registrations and the currently
     * tracked participants; the set keeps an id found in both only once. Example: saved A and B,
     * tracked B and C, gives a request for A, B and C. When the saved list is null, nothing is
     * requested, even if participants are being tracked.
     */
    private void getLiveTrackingParticipantsResults() {
        ArrayList<StringableRegistration> savedRegistrations =  LiveTrackingSettings.getFollowingRegistrations(EventApp.getApp().getEventId());

        if(savedRegistrations != null) {
            Set<String> externalIds = new HashSet<>();

            for(StringableRegistration savedRegistration : savedRegistrations) {
                externalIds.add(savedRegistration.externalId);
            }

            for(Registration mCurrentlyTrackingParticipant : EventApp.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                externalIds.add(mCurrentlyTrackingParticipant.ExternalId);
            }

            // An empty set sends no request.
            if(externalIds.size() != 0) {
                getResulstsByExternalIdCall = EventLiveServiceApi.getResultsByExternalId(ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id, externalIds, new ApiCallback<GetPersonalResultsResponse>() {
                    @Override
                    public void onSuccess(GetPersonalResultsResponse getSearchResultsResponse) {
                        // Each personal result goes into the main adapter; where it lands is left
                        // to the adapter's insert.
                        for(ParticipantResult raceResult: getSearchResultsResponse.Results)
                            separatedListAdapter.insert(raceResult);
                    }

                    @Override
                    public void onFailure(Throwable error) {

                    }
                });
            }
        }
    }

    private void showProgress(boolean showProgress) {
        mProgressContainer.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
    }

    @Subscribe
    public void onEvent(ResultsSectionClickEvent event) {
        // An event without a url is ignored.
        if(event.url != null) {
            mFragmentListener.replaceFragment(R.id.main_activity_container,
                    BrowserFragment.newInstance(getString(nl.sybelix.common.R.string.results), event.url, false));
        }
    }
}

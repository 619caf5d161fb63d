/*
 * Shows one race participant's detail screen: a header with initials, name and bib, a bar of
 * follow, notification, GPS and share buttons, and a stack of cards built from either live
 * position data or a final result. The participant reaches the fragment as a sticky EventBus
 * Registration, and optionally a sticky ParticipantResult, posted by the factory methods and read
 * back in setupView and resume. In live mode, GetPositionResponse events or a one-off forceUpdate
 * feed displayLiveTrackingCards, which picks cards by participant state. A finished single-sport
 * participant can switch to results mode, which loads the result from the API and falls back to
 * live cards when none arrives. Cards are cached in fields and moved into fixed FrameLayout
 * containers through addCard and removeCard, and bus subscriptions last from onStart to onStop.
 */
package com.dornevik.eventapp.livetracking.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.api.EventLiveServiceApi;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.api.models.results.GetPersonalResultsResponse;
import com.dornevik.eventapp.api.models.results.ParticipantResult;
import com.dornevik.eventapp.bibclaim.BibClaimActivity;
import com.dornevik.eventapp.bibclaim.BibClaimManager;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.livetracking.Constants;
import com.dornevik.eventapp.livetracking.cards.CountdownCard;
import com.dornevik.eventapp.livetracking.cards.FinishTimeCard;
import com.dornevik.eventapp.livetracking.cards.MultiSportSplitsCard;
import com.dornevik.eventapp.livetracking.cards.MultiSportStatsCard;
import com.dornevik.eventapp.livetracking.cards.RaceGoalCard;
import com.dornevik.eventapp.livetracking.cards.RaceStartRunCard;
import com.dornevik.eventapp.livetracking.cards.ResultsCard;
import com.dornevik.eventapp.livetracking.cards.SingleSportSplitsCard;
import com.dornevik.eventapp.livetracking.cards.SingleSportStatsCard;
import com.dornevik.eventapp.livetracking.cards.UnconnectBibCard;
import com.dornevik.eventapp.livetracking.events.FollowRequestEvent;
import com.dornevik.eventapp.livetracking.helpers.EventRacesHelper;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.livetracking.models.FindParticipantsResponse;
import com.dornevik.eventapp.livetracking.models.FollowRequest;
import com.dornevik.eventapp.livetracking.models.GetPositionResponse;
import com.dornevik.eventapp.livetracking.models.LiveRacePosition;
import com.dornevik.eventapp.livetracking.models.ParticipantSummary;
import com.dornevik.eventapp.livetracking.models.SportType;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;
import com.dornevik.eventapp.notifications.NotificationSettingHelper;

import java.util.HashSet;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.ScreenUtil;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public class ParticipantDetailFragment extends BaseFragment {
    /**
     * Argument set only by newForceUpdateInstance; when true and the participant is not already
     * tracked, setupView follows them for this screen only and fetches a position at once.
     */
    private static final String FORCE_UPDATE_KEY = "forceUpdateComingFromLeaderboard";
    /**
     * In this state, incoming position events redraw the cards and checkIfFollowing looks the
     * participant up by ExternalId.
     */
    private static final int DISPLAY_STATE_LIVE_TRACKING = 1;
    /**
     * In this state, onEvent ignores position updates and checkIfFollowing looks the participant
     * up by Bibtag instead.
     */
    private static final int DISPLAY_STATE_RESULTS = 2;
    /**
     * Final result shown in results mode; set from a sticky event in resume or from the results
     * API, and while it is null setResultCards requests it.
     */
    private ParticipantResult mParticipantResult;
    private Registration mRegistration;
    /**
     * Race summary looked up from the registration's RaceId in resume; it keeps its previous value
     * when the lookup returns null, and displayLiveTrackingCards draws nothing while it is null.
     */
    private EventRacesModel.EventRaceSummary mCurrentRace;
    /**
     * Card views are created on first use and reused on later redraws; resetAllCards drops several
     * of them so they are rebuilt, but not the multi-sport cards or the race goal, start run and
     * unconnect cards.
     */
    private FinishTimeCard mFinishCard;
    private SingleSportSplitsCard mSingleSportSplitsCard;
    private SingleSportStatsCard mSingleSportStatsCard;
    private MultiSportSplitsCard mMultiSportSplitsCard;
    private MultiSportStatsCard mMultiSportStatsCard;
    private RaceGoalCard mRaceGoalCard;
    private RaceStartRunCard mStartRunCard;
    private UnconnectBibCard mUnconnectBibCard;
    private CountdownCard mCountdownCard;
    private ResultsCard mResultsCard;
    @BindView(R.id.content_layout)
    LinearLayout mContent;
    @BindView(R.id.live_tracking_detail_initials_circle)
    TextView mTextInitials;
    @BindView(R.id.live_tracking_detail_name)
    TextView mTextName;
    @BindView(R.id.live_tracking_detail_description)
    TextView mTextDescription;
    @BindView(R.id.backdrop)
    ImageView mTopPhoto;
    @BindView(R.id.participant_activity_footer_banner_view)
    ImageView mBannerView;
    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbar;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.participant_activity_loading_progress)
    ProgressBar progressBar;
    @BindView(R.id.participant_activity_button_show_on_map)
    Button mViewOnMapButton;
    /**
     * Last known position of this participant, used to centre the map and to redraw after the
     * unconnect callback or a failed results request. onEvent overwrites it on every match, while
     * displayLiveTrackingCards only fills it when it is still null.
     */
    private LiveRacePosition mLiveRacePosition;
    private int mCurrentDisplayState;
    /**
     * Set once the results API returns nothing or fails; from then on a finished single-sport
     * participant keeps the live finish cards instead of requesting results again.
     */
    private boolean mApiHasFailedResults = false;
    /**
     * True while the participant is followed only for this screen or the user has just unfollowed.
     * onPause then sends an unfollow to the tracking manager, and checkIfFollowing reports false
     * whatever the manager says.
     */
    private boolean removeParticipantOnPause = false;
    private ParticipantDetailListener listener;
    /**
     * The pending results request, kept so onStop can cancel it.
     */
    private Call getResultsByExternalIdCall;

    /**
     * The registration travels as a sticky EventBus event, not as a fragment argument, so whatever
     * sticky Registration is current when the view is created is the one displayed.
     */
    public static ParticipantDetailFragment newInstance(@NonNull Registration registration, ParticipantDetailListener listener) {
        EventBus.getDefault().postSticky(registration);
        ParticipantDetailFragment fragment = new ParticipantDetailFragment();
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * Same as newInstance, plus the FORCE_UPDATE_KEY argument that makes setupView follow the
     * participant temporarily and fetch a position straight away.
     */
    public static ParticipantDetailFragment newForceUpdateInstance(Registration registration, ParticipantDetailListener listener) {
        EventBus.getDefault().postSticky(registration);
        ParticipantDetailFragment fragment = new ParticipantDetailFragment();
        Bundle b = new Bundle();
        b.putBoolean(FORCE_UPDATE_KEY, true);
        fragment.setArguments(b);
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * Also posts the result sticky; resume removes it and enters results mode, so the result is
     * consumed by the first resume only.
     */
    public static ParticipantDetailFragment newResultInstance(Registration registration, ParticipantResult result, ParticipantDetailListener listener) {
        EventBus.getDefault().postSticky(registration);
        EventBus.getDefault().postSticky(result);
        ParticipantDetailFragment fragment = new ParticipantDetailFragment();
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so updateRegistration and onEvent receive
        // bus events just while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Null until a results request has been made.
        if (getResultsByExternalIdCall != null)
            getResultsByExternalIdCall.cancel();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.participant_detail_fragment, container, false);
        // Views must be bound before setupView, which uses them directly.
        ButterKnife.bind(this, v);

        setupView(v);
        return v;

    }

    /**
     * Also called from changeRegistration and updateRegistration, so listeners, tint and button
     * states are reapplied for the current sticky registration.
     */
    private void setupView(View v) {
        mRegistration = EventBus.getDefault().getStickyEvent(Registration.class);
        // Force-update path: the follow request goes to the tracking manager directly with an
        // empty FollowRequest, a position is fetched, and the flag makes onPause undo the follow.
        if (getArguments() != null && getArguments().getBoolean(FORCE_UPDATE_KEY) && !EventApp.getApp().getLiveTrackingManager().isBeingTracked(mRegistration.ExternalId)) {
            EventApp.getApp().getLiveTrackingManager().handleFollowRequest(new FollowRequestEvent(getContext(), true, mRegistration, new FollowRequest()));
            forceUpdate();
            removeParticipantOnPause = true;
        }

        // The camera moves only when the map reports its status, using mLiveRacePosition as it is
        // at that moment; without a known position the map opens unmoved.
        mViewOnMapButton.setOnClickListener(view -> {
            LiveTrackingMapFragment mapFragment = LiveTrackingMapFragment.newInstance(mRegistration);
            mapFragment.setMapStatusListener(() -> {
                if (mLiveRacePosition != null && mLiveRacePosition.position != null) {
                    mapFragment.moveCameraTo(new LatLng(mLiveRacePosition.position.latitude, mLiveRacePosition.position.longitude));
                }
            });
            mFragmentListener.replaceFragment(R.id.main_activity_container, mapFragment);
        });

        if (progressBar != null && mRegistration != null) {
            Drawable progressBarColor = progressBar.getIndeterminateDrawable();
            // Tints the loading spinner with the participant's style colour.
            progressBarColor.setColorFilter(mRegistration.getStyleColor(), PorterDuff.Mode.MULTIPLY);
        }

        if (collapsingToolbar != null) {
            // Hides the large expanded title; the name appears only in the collapsed toolbar,
            // whose title getActionBarTitle sets.
            collapsingToolbar.setExpandedTitleTextAppearance(R.style.InvisibleHeaderText);
        }

        setupButtonBar(v);
        setupBannerView();
    }

    /**
     * Also called from the unconnect card's callback to refresh the bar. Exactly one of the two
     * bars is visible: the participant bar when this registration is the one claimed by the app
     * user, otherwise the live tracking bar.
     */
    private void setupButtonBar(View v) {
        if (v != null) {
            LinearLayout liveTrackingBar = v.findViewById(R.id.participant_detail_fragment_buttons_live_tracking);
            LinearLayout participantBar = v.findViewById(R.id.participant_detail_fragment_buttons_participants);

            liveTrackingBar.setVisibility(checkIfAppUserIsParticipant() ? View.GONE : View.VISIBLE);
            participantBar.setVisibility(checkIfAppUserIsParticipant() ? View.VISIBLE : View.GONE);

            // gps tracking
            {
                LinearLayout gpsTrackingButton = v.findViewById(R.id.participant_detail_fragment_gps_button);
                ImageView gpsTrackingButtonImage = v.findViewById(R.id.participant_detail_fragment_gps_image);
                TextView gpsTrackingButtonText = v.findViewById(R.id.participant_detail_fragment_gps_text);

                // Icon and label reflect the stored GPS tracking permission setting, read each
                // time the bar is set up.
                if (LiveTrackingSettings.getGpsTrackingPermission(getContext())) {
                    gpsTrackingButtonImage.setImageResource(R.drawable.ic_location_on);
                    gpsTrackingButtonText.setText(R.string.event_timing_live_gps_tracking_on);
                } else {
                    gpsTrackingButtonImage.setImageResource(R.drawable.ic_location_off);
                    gpsTrackingButtonText.setText(R.string.event_timing_live_gps_tracking_off);
                }

                // Opens BibClaimActivity with the argument 1; the share button below passes 2.
                gpsTrackingButton.setOnClickListener(view -> BibClaimActivity.startActivity(getActivity(), 1));
            }

            // share progress
            {
                LinearLayout shareProgressButton = v.findViewById(R.id.participant_detail_fragment_share_progress_button);
                // The share button shows only when the event configuration enables social sharing.
                shareProgressButton.setVisibility(ConfigManager.getInstance().getEventConfigurationModel().Configuration.FeatureSocialSharingEnabled ? View.VISIBLE : View.GONE);
                shareProgressButton.setOnClickListener(view -> BibClaimActivity.startActivity(getActivity(), 2));
            }

            // follow and notify
            {
                LinearLayout notifyMeButton = v.findViewById(R.id.participant_activity_button_notification);
                ImageView notifyMeButtonImage = v.findViewById(R.id.participant_activity_button_notification_image);

                LinearLayout followingStateButton = v.findViewById(R.id.live_tracking_detail_follow_button);
                ImageView followingCheckMarkImage = (ImageView) followingStateButton.findViewById(R.id.live_tracking_detail_follow_button_check_image);
                TextView followingTextView = (TextView) followingStateButton.findViewById(R.id.live_tracking_detail_follow_button_text);

                followingCheckMarkImage.setVisibility(checkIfFollowing() ? View.VISIBLE : View.GONE);

                followingTextView.setText(checkIfFollowing() ? getString(R.string.event_timing_live_tracking_following) : getString(R.string.event_timing_live_tracking_follow));

                // follow button
                followingStateButton.setOnClickListener(view -> {

                    // Unfollowing posts a request with notifications switched off, resets the
                    // icons, tells the listener and then leaves the screen. Following posts a
                    // plain request and clears removeParticipantOnPause so onPause keeps the
                    // follow.
                    if (checkIfFollowing()) {
                        //stop following and stop tracking
                        FollowRequest request = new FollowRequest();
                        request.SharePushNotification = false;
                        EventBus.getDefault().post(new FollowRequestEvent(getContext(), false, mRegistration, request));

                        notifyMeButtonImage.setImageResource(R.drawable.ic_notifications_none_white_24px);
                        followingCheckMarkImage.setVisibility(View.GONE);
                        followingTextView.setText(getString(R.string.event_timing_live_tracking_follow));

                        // From here checkIfFollowing returns false regardless of the manager, and
                        // onPause sends an extra unfollow directly to the tracking manager.
                        removeParticipantOnPause = true;

                        if (listener != null) {
                            listener.stoppedFollowing(mRegistration);
                        }

                        // Leaves the detail screen after unfollowing; getActivity is null when the
                        // fragment is detached.
                        FragmentActivity a = getActivity();
                        if (a != null) {
                            a.onBackPressed();
                        }

                    } else {
                        // start following and track
                        EventBus.getDefault().post(new FollowRequestEvent(getContext(), true, mRegistration, new FollowRequest()));
                        followingCheckMarkImage.setVisibility(View.VISIBLE);
                        followingTextView.setText(getString(R.string.event_timing_live_tracking_following));

                        removeParticipantOnPause = false;


                    }
                });

                boolean following = checkIfFollowing();
                followingTextView.setText(following ? R.string.event_timing_live_tracking_following : R.string.event_timing_live_tracking_follow);
                followingCheckMarkImage.setVisibility(following ? View.VISIBLE : View.GONE);

                // A filled bell means notifications are stored as enabled for this participant's
                // ExternalId.
                boolean currentlyEnabled = mRegistration != null && NotificationSettingHelper.notificationsEnabled(getContext(), mRegistration.ExternalId);
                notifyMeButtonImage.setImageResource(currentlyEnabled ? R.drawable.ic_notifications_white_24px : R.drawable.ic_notifications_none_white_24px);

                // Flips the stored notification state and posts a follow request carrying the new
                // state, so turning notifications on or off also follows the participant. Example:
                // with notifications off, SharePushNotification becomes true, true is saved, a
                // toast names the participant and the bell is filled; turning them off shows no
                // toast.
                notifyMeButton.setOnClickListener(view -> {
                    if (mRegistration != null) {
                        boolean wereNotificationsEnabled = NotificationSettingHelper.notificationsEnabled(getContext(), mRegistration.ExternalId);
                        FollowRequest request = new FollowRequest();

                        request.SharePushNotification = !wereNotificationsEnabled;
                        EventBus.getDefault().post(new FollowRequestEvent(getContext(), true, mRegistration, request));

                        NotificationSettingHelper.saveNotificationState(getContext(), mRegistration.ExternalId, !wereNotificationsEnabled);

                        if (!wereNotificationsEnabled) {
                            Toast.makeText(getContext(), StringFormatter.from(getString(R.string.event_timing_live_tracking_notifications_enabled))
                                    .with("name", mRegistration.DisplayName).toString(), Toast.LENGTH_LONG).show();
                        }

                        notifyMeButtonImage.setImageResource(wereNotificationsEnabled ? R.drawable.ic_notifications_none_white_24px : R.drawable.ic_notifications_white_24px);
                        followingCheckMarkImage.setVisibility(View.VISIBLE);
                        followingTextView.setText(getString(R.string.event_timing_live_tracking_following));

                        removeParticipantOnPause = false;
                    }
                });
            }
        }
    }

    /**
     * Swaps the participant shown by reposting the sticky registration; the view is rebuilt only
     * if it exists, and otherwise the new registration is read when the view is created.
     */
    public void changeRegistration(Registration registration) {
        EventBus.getDefault().postSticky(registration);

        View view = getView();
        if (view != null) {
            setupView(view);
            resume();
        }
    }

    /**
     * Refreshes the registration when a participant search returns an entry with the same
     * ExternalId; the matching entry is reposted sticky and the whole view and card set are
     * rebuilt, once for each match.
     */
    @Subscribe
    public void updateRegistration(FindParticipantsResponse findParticipantsResponse) {
        if (findParticipantsResponse == null || mRegistration == null)
            return;

        for (Registration registration : findParticipantsResponse.Registrations) {
            if (registration.ExternalId.equals(mRegistration.ExternalId)) {
                EventBus.getDefault().postSticky(registration);
                View view = getView();
                if (view != null) {
                    setupView(view);
                    resume();
                }
            }
        }
    }

    @Override public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Also sets the collapsing toolbar title as a side effect; returns an empty title while no
     * registration is known.
     */
    @Override
    public String getActionBarTitle() {
        if (mRegistration != null) {
            if (collapsingToolbar != null) {
                collapsingToolbar.setTitle(mRegistration.DisplayName);
            }
            return mRegistration.DisplayName;
        }

        return "";
    }

    @Override
    public int getActionBarConfig() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The options menu is enabled here, and the share item is inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        resume();
    }

    /**
     * The wizard flag is cleared before forceUpdate runs, so it forces a single update only. The
     * sticky result is removed, so a later resume without a new result returns to live-tracking
     * state while mParticipantResult keeps its earlier value. In results mode, mRegistration comes
     * from the result rather than from the sticky registration.
     */
    private void resume() {
        boolean forcedResume = getActivity().getSharedPreferences("comingFromWizard", Context.MODE_PRIVATE).getBoolean("comingFromWizard", false);
        if (forcedResume) {
            getActivity().getSharedPreferences("comingFromWizard", Context.MODE_PRIVATE).edit().putBoolean("comingFromWizard", false).apply();
            forceUpdate();
        }

        Registration registration = EventBus.getDefault().getStickyEvent(Registration.class);
        if(registration != null) {
            EventRacesModel.EventRaceSummary raceSummary = EventRacesHelper.getRaceSummary(registration.RaceId);
            if(raceSummary != null){
                mCurrentRace = raceSummary;
            }
        }

        ParticipantResult result = EventBus.getDefault().removeStickyEvent(ParticipantResult.class);
        if(result != null) {
            mParticipantResult = result;
            mRegistration = result.Registration;
            mCurrentDisplayState = DISPLAY_STATE_RESULTS;
        }else{
            if(registration != null) {
                mRegistration = registration;
            }
            mCurrentDisplayState = DISPLAY_STATE_LIVE_TRACKING;
        }
        setRegistrationUi();
        if (mCurrentDisplayState == DISPLAY_STATE_LIVE_TRACKING) {
            EventApp.getApp().getLiveTrackingManager().onResume();
            // Without a chip code no position can arrive, because forceUpdate only queries with a
            // chip code and onEvent matches on it. A synthetic waiting-for-gunshot position is
            // drawn instead, which shows the countdown card.
            if (mRegistration != null && StringUtil.isNullOrEmpty(mRegistration.Chipcode)) {
                LiveRacePosition liveRacePosition = new LiveRacePosition();
                liveRacePosition.eventId = mRegistration.EventId;
                liveRacePosition.raceId = mRegistration.RaceId;
                liveRacePosition.position = new ParticipantSummary(ParticipantSummary.State.WAITING_GUNSHOT);
                displayLiveTrackingCards(liveRacePosition);
            }
        } else {
            setResultCards();
        }
    }


    /**
     * The registration is reposted sticky so a recreated view or the next resume shows the same
     * participant, including one that came in through a result.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mRegistration != null) {
            EventBus.getDefault().postSticky(mRegistration);
            if (removeParticipantOnPause) {
                EventApp.getApp().getLiveTrackingManager().handleFollowRequest(new FollowRequestEvent(getContext(), false, mRegistration, new FollowRequest()));
            }
        }
        EventApp.getApp().getLiveTrackingManager().onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.shared_share_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        // The shared URL fills the event id and chip code into a resource template; the
        // description goes in as the subject and the URL as the text. The superclass result is
        // returned even after the chooser has started.
        if (item.getItemId() == R.id.action_share) {
            if (mRegistration == null)
                return super.onOptionsItemSelected(item);

            String url = StringFormatter
                    .fromResource(getContext(), R.string.social_share_url_live_tracking)
                    .with("eventId", Integer.toString(EventApp.getApp().getEventId()))
                    .with("chipcode", mRegistration.Chipcode)
                    .toString();

            String shareText =
                    StringFormatter.fromResource(getContext(), R.string.social_share_description_live_tracking)
                            .with("name", mRegistration.DisplayName)
                            .with("eventName", ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name)
                            .toString();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(shareIntent, "Share"));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The banner is sized to 3/20 of the screen width, multiplied before dividing so integer
     * division keeps precision: 1080 px gives 3240 / 20 = 162 px, whereas 3/20 on its own would be
     * 0.
     */
    private void setupBannerView() {
        String sponsorLogoURL = ConfigManager.getInstance().getEventConfigurationModel().Configuration
                .LiveTrackingSponsorLogoUrl;
        if (StringUtil.isNotNullOrEmpty(sponsorLogoURL)) {
            mBannerView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = mBannerView.getLayoutParams();
            params.height = ScreenUtil.getScreenWidth(getActivity()) * 3 / 20;
            mBannerView.setLayoutParams(params);
            PicassoWrapper.with(getActivity())
                    .load(sponsorLogoURL)
                    .centerInside()
                    .fit()
                    .into(mBannerView);
            // The target URL is read once when the banner is set up; when it is empty, a tap does
            // nothing.
            final String url = ConfigManager.getInstance().getEventConfigurationModel().Configuration.LiveTrackingSponsorNavigateUrl;
            mBannerView.setOnClickListener(view -> {
                if (StringUtil.isNotNullOrEmpty(url)) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        // no app can handle the URL, the click is ignored
                        e.printStackTrace();
                    }
                }
            });
        } else {
            mBannerView.setVisibility(View.GONE);
        }
    }

    /**
     * The initials background is cast to GradientDrawable and recoloured with SRC_IN, so the
     * circle takes the participant's style colour.
     */
    private void setRegistrationUi() {
        if (mRegistration != null) {
            mTextInitials.setText(mRegistration.Initials);
            GradientDrawable d = (GradientDrawable) mTextInitials.getBackground();
            d.setColorFilter(mRegistration.getStyleColor(), PorterDuff.Mode.SRC_IN);

            mTextName.setText(mRegistration.DisplayName);

            // CountryCode takes precedence. Bibtag "123" with CountryCode "NL" gives the bib label
            // followed by "123 NL", a Bibtag alone gives the label and "123", and with neither the
            // line goes INVISIBLE but keeps its space.
            if (mRegistration.CountryCode != null) {
                mTextDescription.setVisibility(View.VISIBLE);
                mTextDescription.setText(getString(R.string.bib_short) + " " + mRegistration.Bibtag + " " + mRegistration.CountryCode);
            } else if (mRegistration.Bibtag != null) {
                mTextDescription.setVisibility(View.VISIBLE);
                mTextDescription.setText(getString(R.string.bib_short) + " " + mRegistration.Bibtag);
            } else {
                mTextDescription.setVisibility(View.INVISIBLE);
            }

            // The top photo comes from the event configuration and is the same for every
            // participant.
            PicassoWrapper
                    .with(getContext())
                    .load(ConfigManager.getInstance().getEventConfigurationModel().Configuration.TopPhotoUrl)
                    .fit()
                    .centerCrop()
                    .into(mTopPhoto);
        }
    }

    /**
     * Returns when detached; a null position model stands for the waiting state, and nothing is
     * drawn without a summary or a current race. The progress bar is hidden once any state is
     * drawn. The finish distance is formatted once from the race distance for the finish card
     * variants.
     */
    private void displayLiveTrackingCards(LiveRacePosition participantPositionModel) {
        if (getActivity() == null)
            return;

        ParticipantSummary participantSummary;
        if (participantPositionModel == null) {
            participantSummary = new ParticipantSummary(ParticipantSummary.State.WAITING_GUNSHOT);
        } else {
            participantSummary = participantPositionModel.position;
        }

        if (participantSummary == null || mCurrentRace == null) {
            return;
        }

        if (mLiveRacePosition == null) {
            mLiveRacePosition = participantPositionModel;
        }
        progressBar.setVisibility(View.INVISIBLE);

        String finishDistance = RunDataFormatter.getFormattedDistanceInKmOrMile(mCurrentRace.DistanceInM, true, Constants.ONE_DECIMAL_FORMAT);
        switch (participantSummary.getState()) {

            case STARTED:
                // Started and finished multi-sport participants both get the same stats and splits
                // cards.
                if (isMultiSport()) {
                    displayLiveTrackingStartedMultiSportCard(participantPositionModel, participantSummary);
                } else {
                    displayLiveTrackingStartedSingleSportCards(participantPositionModel, participantSummary);
                }
                break;
            // Disqualified and did-not-start participants get only the finish card, with the
            // status text in place of a time.
            case DISQUALIFIED:
                removeAllCards();
                if (mFinishCard == null) {
                    mFinishCard = new FinishTimeCard(EventApp.getApp(), getContext(), mRegistration.getStyleColor());
                }
                addCard(mFinishCard, R.id.participant_activity_card_finish_container);
                mFinishCard.loadView(mCurrentRace.Name, getString(R.string.event_timing_live_tracking_participant_state_disqualified), finishDistance);
                break;
            case FINISHED:
                if (isMultiSport()) {
                    displayLiveTrackingStartedMultiSportCard(participantPositionModel, participantSummary);
                } else {
                    displayLiveTrackingFinishedSingleSportCards(participantPositionModel);
                }
                break;
            case MIGHT_NOT_FINISH:
            // Reached only with a non-null model, since a null model always becomes
            // WAITING_GUNSHOT; the helper dereferences its splits.
            case DID_NOT_FINISH:
                displayLiveTrackingMightNotFinishCards(participantPositionModel, participantSummary, finishDistance);
                break;
            case WAITING_GUNSHOT:
                displayLiveTrackingWaitingCards();
                break;
            case DID_NOT_START:
                removeAllCards();
                if (mFinishCard == null) {
                    mFinishCard = new FinishTimeCard(EventApp.getApp(), getContext(), mRegistration.getStyleColor());
                }
                addCard(mFinishCard, R.id.participant_activity_card_finish_container);
                mFinishCard.loadView(mCurrentRace.Name, getString(R.string.event_timing_live_tracking_participant_state_did_not_start), finishDistance);
                break;
        }

    }

    /**
     * The finish card is always shown with either the did-not-finish or the might-not-finish text,
     * and a splits card is added only when splits exist. A new single-sport splits card is built
     * from mLiveRacePosition, then loaded with the passed model.
     */
    private void displayLiveTrackingMightNotFinishCards(LiveRacePosition participantPositionModel, ParticipantSummary participantSummary, String finishDistance) {
        removeAllCards();
        if (mFinishCard == null) {
            mFinishCard = new FinishTimeCard(EventApp.getApp(), getContext(), mRegistration.getStyleColor());
        }
        addCard(mFinishCard, R.id.participant_activity_card_finish_container);

        Boolean showSplitsCard = (participantPositionModel.splits != null && !participantPositionModel.splits.isEmpty());
        if (showSplitsCard) {

            if (!isMultiSport()) {
                if (mSingleSportSplitsCard == null) {
                    mSingleSportSplitsCard = new SingleSportSplitsCard(EventApp.getApp(), getActivity(), mLiveRacePosition, getSportType());
                }
                addCard(mSingleSportSplitsCard, R.id.participant_activity_card_splits_container);
                mSingleSportSplitsCard.loadView(participantPositionModel);
            } else {
                if (mMultiSportSplitsCard == null) {
                    mMultiSportSplitsCard = new MultiSportSplitsCard(getContext());
                }
                addCard(mMultiSportSplitsCard, R.id.participant_activity_card_splits_container);
                mMultiSportSplitsCard.loadView(mCurrentRace, participantPositionModel);
            }
        }
        mFinishCard.loadView(mCurrentRace.Name, getString(participantSummary.getState() == ParticipantSummary.State.DID_NOT_FINISH ? R.string.event_timing_live_tracking_participant_state_did_not_finish : R.string.event_timing_live_tracking_participant_state_might_not_finish), finishDistance
        );
    }

    /**
     * When native results are enabled and the API has not failed before, this switches to results
     * state, so further position events are ignored, and shows result cards. Otherwise the live
     * finish card shows the estimated finish time and speed, the map button is hidden, and splits
     * are shown when present.
     */
    private void displayLiveTrackingFinishedSingleSportCards(LiveRacePosition participantPositionModel) {

        if (ConfigManager.getInstance().showNativeAppResults() && !mApiHasFailedResults) {
            mCurrentDisplayState = DISPLAY_STATE_RESULTS;

            setResultCards();
        } else {
            removeCard(mResultsCard);

            setShowOnMapButtonVisibility(View.GONE);
            removeAllCards();
            Boolean showSingleSportSplitsCard = (participantPositionModel.splits != null && !participantPositionModel.splits.isEmpty());
            if (showSingleSportSplitsCard) {

                if (mSingleSportSplitsCard == null) {
                    mSingleSportSplitsCard = new SingleSportSplitsCard(EventApp.getApp(), getActivity(), mLiveRacePosition, getSportType());
                }
                addCard(mSingleSportSplitsCard, R.id.participant_activity_card_splits_container);
                mSingleSportSplitsCard.loadView(participantPositionModel);
            }

            if (mFinishCard == null) {
                mFinishCard = new FinishTimeCard(EventApp.getApp(), getContext(), mRegistration.getStyleColor());
            }
            addCard(mFinishCard, R.id.participant_activity_card_finish_container);
            mFinishCard.loadView(mCurrentRace, RunDataFormatter.secondesToDisplay(participantPositionModel.position.estimatedFinishTimeInS, true), participantPositionModel.position.speedInKmH);
        }
    }


    /**
     * Both multi-sport cards are always shown, then the personal cards are added when this is the
     * app user's own registration.
     */
    private void displayLiveTrackingStartedMultiSportCard(LiveRacePosition participantPositionModel, ParticipantSummary participantSummary) {
        setShowOnMapButtonVisibility(View.VISIBLE);
        removeAllCards();

        if (mMultiSportStatsCard == null) {
            mMultiSportStatsCard = new MultiSportStatsCard(getActivity(), mRegistration.getStyleColor());
        }
        if (mMultiSportSplitsCard == null) {
            mMultiSportSplitsCard = new MultiSportSplitsCard(getActivity());
        }
        addCard(mMultiSportStatsCard, R.id.participant_activity_card_stats_container);
        addCard(mMultiSportSplitsCard, R.id.participant_activity_card_splits_container);

        mMultiSportStatsCard.loadView(mCurrentRace, participantPositionModel, participantSummary);
        mMultiSportSplitsCard.loadView(mCurrentRace, participantPositionModel);

        tryDisplayRaceGoalAndStartRunCard();
    }

    /**
     * The stats card is always shown, and the splits card only when the position carries at least
     * one split.
     */
    private void displayLiveTrackingStartedSingleSportCards(LiveRacePosition participantPositionModel, ParticipantSummary participantSummary) {
        setShowOnMapButtonVisibility(View.VISIBLE);
        removeAllCards();

        if (mSingleSportStatsCard == null) {
            mSingleSportStatsCard = new SingleSportStatsCard(EventApp.getApp(), getActivity(), mRegistration.getStyleColor());
        }
        addCard(mSingleSportStatsCard, R.id.participant_activity_card_stats_container);
        mSingleSportStatsCard.loadView(mCurrentRace, participantSummary);
        Boolean showSingleSportSplitsCard = (participantPositionModel.splits != null && !participantPositionModel.splits.isEmpty());
        if (showSingleSportSplitsCard) {
            if (mSingleSportSplitsCard == null) {
                mSingleSportSplitsCard = new SingleSportSplitsCard(EventApp.getApp(), getActivity(), mLiveRacePosition, getSportType());
            }

            addCard(mSingleSportSplitsCard, R.id.participant_activity_card_splits_container);

            mSingleSportSplitsCard.loadView(participantPositionModel);
        }

        tryDisplayRaceGoalAndStartRunCard();
    }

    /**
     * The race goal, unconnect bib and start run cards appear only when this registration's
     * ExternalId equals the one claimed on this device for the current event. removeAllCards does
     * not touch these three cards, so only the else branch here takes them down.
     */
    private void tryDisplayRaceGoalAndStartRunCard() {
        String participantExternalId = BibClaimManager.getParticipantExternalId(getContext(), EventApp.getApp().getEventId());
        if (participantExternalId != null && mRegistration != null && mRegistration.ExternalId != null && mRegistration.ExternalId.equals(participantExternalId)) {
            if (mRaceGoalCard == null) {
                mRaceGoalCard = new RaceGoalCard((BaseActivity) getActivity(), mRegistration, mCurrentRace);
            }
            if (mStartRunCard == null) {
                mStartRunCard = new RaceStartRunCard(EventApp.getApp(), getContext());
            }
            if (mUnconnectBibCard == null) {
                // After the bib is unconnected, the button bar is rebuilt and the cards are
                // redrawn from the last known position, which drops the personal cards again.
                mUnconnectBibCard = new UnconnectBibCard(getContext(), () -> {
                    setupButtonBar(getView());
                    displayLiveTrackingCards(mLiveRacePosition);
                });
            }
            addCard(mRaceGoalCard, R.id.participant_activity_card_race_goal_container);
            addCard(mUnconnectBibCard, R.id.participant_activity_unconnectbib_container);
            addCard(mStartRunCard, R.id.participant_activity_card_race_start_run_container);
        } else {
            if (mRaceGoalCard != null) {
                removeCard(mRaceGoalCard);
            }
            if (mUnconnectBibCard != null) {
                removeCard(mUnconnectBibCard);
            }
            if (mStartRunCard != null) {
                removeCard(mStartRunCard);
            }
        }
    }

    /**
     * The countdown card is built once from the race's start time and name; because it is cached,
     * it reflects a later race change only after resetAllCards clears it.
     */
    private void displayLiveTrackingWaitingCards() {
        setShowOnMapButtonVisibility(View.GONE);
        removeAllCards();

        if (mCountdownCard == null) {
            mCountdownCard = new CountdownCard(getContext(), mRegistration.getStyleColor(), mCurrentRace.StartTimeUtc, mCurrentRace.Name);
        }

        tryDisplayRaceGoalAndStartRunCard();
        addCard(mCountdownCard, R.id.participant_activity_card_countdown_container);
    }

    /**
     * Stops the live tracking manager, then rebuilds the cards from scratch. Without a result it
     * asks the API, whose success callback calls back here once the result is set.
     */
    private void setResultCards() {
        EventApp.getApp().getLiveTrackingManager().onPause();
        // make sure everything is hidden/cleaned before showing result
        resetAllCards();

        if (mParticipantResult == null) {
            getParticipantResultFromApi();
        } else {
            // resetAllCards has just nulled mFinishCard, so this branch always runs and the card
            // is always rebuilt and loaded before loadDNFView.
            if (mFinishCard == null) {
                mFinishCard = new FinishTimeCard(EventApp.getApp(), getContext(), mRegistration.getStyleColor());
                mFinishCard.loadView(mCurrentRace, mParticipantResult.DisplayTime, mParticipantResult.SpeedInKmH);
            }
            mFinishCard.loadDNFView(mCurrentRace, mParticipantResult);
            addCard(mFinishCard, R.id.participant_activity_card_finish_container);

            // Results and splits are shown only for a result with no validity or Ok validity;
            // other validity values leave just the finish card.
            if (mParticipantResult.Validity == null || mParticipantResult.Validity == ParticipantResult.ValidityStatus.Ok) {
                if (mResultsCard == null) {
                    mResultsCard = new ResultsCard(getContext(), mRegistration, mParticipantResult);
                }

                addCard(mResultsCard, R.id.participant_activity_card_results_container);

                // Splits are hidden when empty or when the only split has a zero time. For
                // example, one split of 0 s is hidden, while one split of 3600 s or any two splits
                // are shown.
                boolean showSingleSportSplitsCard = (mParticipantResult != null && mParticipantResult.Splits != null && !mParticipantResult.Splits.isEmpty() && (mParticipantResult.Splits.size() != 1 || mParticipantResult.Splits.get(0).TimeInS != 0));
                if (showSingleSportSplitsCard) {
                    if (mSingleSportSplitsCard == null) {
                        mSingleSportSplitsCard = new SingleSportSplitsCard(EventApp.getApp(), getActivity(), mParticipantResult.Splits, mCurrentRace != null ? mCurrentRace.sportType : SportType.UNKNOWN);
                    }
                    addCard(mSingleSportSplitsCard, R.id.participant_activity_card_splits_container);
                }
            }
        }
    }

    /**
     * Detaches the cards and forgets the countdown, single-sport and result cards so the next
     * display builds new instances with current data.
     */
    private void resetAllCards() {
        removeAllCards();

        mCountdownCard = null;
        mSingleSportStatsCard = null;
        mSingleSportSplitsCard = null;
        mResultsCard = null;
        mFinishCard = null;
    }

    /**
     * Each removeCard ignores cards that are null or not attached, so cards that were never built
     * can be passed.
     */
    private void removeAllCards() {
        removeCard(mCountdownCard);
        removeCard(mSingleSportStatsCard);
        removeCard(mMultiSportStatsCard);
        removeCard(mMultiSportSplitsCard);
        removeCard(mSingleSportSplitsCard);
        removeCard(mResultsCard);
        removeCard(mFinishCard);
    }

    /**
     * Requests results for this single ExternalId. A response with at least one result uses the
     * first one. An empty or missing response marks the API as failed, returns to live-tracking
     * state and redraws from the last position; a null position shows the waiting cards.
     */
    private void getParticipantResultFromApi() {
        if (mParticipantResult == null) {
            HashSet<String> set = new HashSet<>();
            set.add(mRegistration.ExternalId);
            progressBar.setVisibility(View.VISIBLE);
            getResultsByExternalIdCall = EventLiveServiceApi.getResultsByExternalId(EventApp.getApp().getEventId(), set, new ApiCallback<GetPersonalResultsResponse>() {
                @Override
                public void onSuccess(GetPersonalResultsResponse getPersonalResultsResponse) {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (getPersonalResultsResponse != null && !getPersonalResultsResponse.Results.isEmpty()) {
                        mParticipantResult = getPersonalResultsResponse.Results.get(0);
                        setResultCards();
                    } else {
                        mApiHasFailedResults = true;
                        mCurrentDisplayState = DISPLAY_STATE_LIVE_TRACKING;
                        EventApp.getApp().getLiveTrackingManager().onResume();
                        displayLiveTrackingCards(mLiveRacePosition);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // As with no result: back to the live cards
                    onSuccess(null);
                }
            });
        } else {
            setResultCards();
        }
    }

    /**
     * The container must be a FrameLayout. A card already in it is left where it is, so repeated
     * calls do not add it twice; one still in an earlier view of this fragment moves over.
     */
    private void addCard(View card, int container) {
        FrameLayout target = (FrameLayout) mContent.findViewById(container);
        if (card.getParent() != target) {
            removeCard(card);
            // Cards fill the container's width and wrap their own height.
            target.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Null-safe, and a card already detached is left alone.
     */
    private void removeCard(View card) {
        if (card != null && card.getParent() != null) {
            ((ViewGroup) card.getParent()).removeView(card);
        }
    }

    /**
     * Ignored in results mode. Entries are matched on chip code, so a registration without one
     * never matches; each match overwrites the last position and redraws the cards.
     */
    @Subscribe
    public void onEvent(GetPositionResponse getPositionResponse) {
        if (mCurrentDisplayState == DISPLAY_STATE_RESULTS)
            return;

        for (LiveRacePosition participant : getPositionResponse.LiveRacePositions) {
            if (participant.chipCode.equals(mRegistration.Chipcode)) {
                mLiveRacePosition = participant;
                displayLiveTrackingCards(participant);
            }
        }
    }

    /**
     * One-off position fetch. The first returned position is drawn without checking its chip code,
     * and an empty response or a missing chip code draws the waiting cards. On failure the cards
     * stay as they are.
     */
    private void forceUpdate() {
        if (mRegistration != null && mRegistration.Chipcode != null) {
            EventApp.getApp().getLiveTrackingManager().getLivePosition(mRegistration, new ApiCallback<GetPositionResponse>() {
                @Override
                public void onSuccess(GetPositionResponse getPositionResponse) {
                    if (getPositionResponse != null && getPositionResponse.LiveRacePositions != null && !getPositionResponse.LiveRacePositions.isEmpty()) {
                        LiveRacePosition liveRacePosition = getPositionResponse.LiveRacePositions.get(0);
                        if (liveRacePosition != null) {
                            displayLiveTrackingCards(liveRacePosition);
                        }
                    } else {
                        displayLiveTrackingCards(null);
                    }
                }

                @Override
                public void onFailure(Throwable error) {

                }
            });
        } else {
            displayLiveTrackingCards(null);
        }
    }

    /**
     * False while no race summary is known.
     */
    public boolean isMultiSport() {
        return mCurrentRace != null && mCurrentRace.sportType == SportType.MULTISPORT;
    }

    /**
     * Defaults to RUNNING without a race, while setResultCards passes UNKNOWN for the same case.
     */
    private SportType getSportType() {
        return mCurrentRace != null ? mCurrentRace.sportType : SportType.RUNNING;
    }

    /**
     * removeParticipantOnPause forces false, so the buttons show "follow" right after an unfollow
     * or during a temporary follow.
     */
    private boolean checkIfFollowing() {
        if (mCurrentDisplayState == DISPLAY_STATE_RESULTS) {
            return mRegistration != null && EventApp.getApp().getLiveTrackingManager().isBeingTrackedByBibTag(mRegistration.Bibtag) && !removeParticipantOnPause;
        }

        return mRegistration != null && EventApp.getApp().getLiveTrackingManager().isBeingTracked(mRegistration.ExternalId) && !removeParticipantOnPause;
    }

    /**
     * True only when this registration's ExternalId equals the participant id claimed on this
     * device for the current event.
     */
    private boolean checkIfAppUserIsParticipant() {
        return mRegistration != null && mRegistration.ExternalId != null && mRegistration.ExternalId.equals(BibClaimManager.getParticipantExternalId(getContext(), EventApp.getApp().getEventId()));
    }

    private void setShowOnMapButtonVisibility(int visibility) {
        if (mViewOnMapButton != null) {
            // The map button stays hidden in the Chinese app build whatever visibility is
            // requested.
            mViewOnMapButton.setVisibility(EventApp.getApp().isChineseApp() ? View.GONE : visibility);
        }
    }

    /**
     * Set by every factory method; when it is null, the unfollow handler skips the
     * stoppedFollowing notification.
     */
    public void setListener(ParticipantDetailListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for the host, called after the user unfollows this participant from the detail
     * screen.
     */
    public interface ParticipantDetailListener {
        void stoppedFollowing(Registration registration);
    }
}

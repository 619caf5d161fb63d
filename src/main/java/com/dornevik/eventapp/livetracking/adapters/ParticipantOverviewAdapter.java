/*
 * A RecyclerView adapter that lists event participants with their live race progress or final
 * result. When replay is in use, position 0 holds a playback-control header, so every adapter
 * position maps to index position - 1 in the items list. Callers push changes through
 * updatePositions (live positions by chipcode), setResults (results by bib), insertRegistration
 * and removeRegistration. Each of these edits the shared list and then fires the matching notify
 * call. Multisport icons, leg distances and race-based progress bars need race metadata from
 * setRaceInfo; until it is set, every row is treated as single sport. The header drives the
 * ReplayManager singleton directly and gets progress updates over EventBus.
 */
package com.dornevik.eventapp.livetracking.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.api.models.results.ParticipantResult;
import com.dornevik.eventapp.livetracking.Constants;
import com.dornevik.eventapp.livetracking.LiveTrackingManager;
import com.dornevik.eventapp.livetracking.ReplayManager;
import com.dornevik.eventapp.livetracking.events.ReplayInterfaceUpdateEvent;
import com.dornevik.eventapp.livetracking.helpers.EventRacesHelper;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.livetracking.models.LegSummary;
import com.dornevik.eventapp.livetracking.models.LiveLegSummary;
import com.dornevik.eventapp.livetracking.models.LiveRacePosition;
import com.dornevik.eventapp.livetracking.models.OverviewItemViewModel;
import com.dornevik.eventapp.livetracking.models.ParticipantSummary;
import com.dornevik.eventapp.livetracking.models.SportType;
import com.dornevik.eventapp.ui.LiveTrackingProgressBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.util.ArrayUtil;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class ParticipantOverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; the two
     * values must stay distinct.
     */
    private static final int TYPE_HEADER_VIEW = 1;
    private static final int TYPE_REGISTRATION_VIEW = 2;

    /**
     * Null until setRaceInfo is called. While null, isPositionMultiSport returns false for every
     * row, so only the single-sport paths run.
     */
    private EventRacesModel mEventRacesModel;

    private OnParticipantClickListener clickListener;
    private final Context mContext;
    /**
     * Replaced in the constructor by the caller's list, and that same list is handed out by
     * getItems and edited in place by the update methods.
     */
    private List<OverviewItemViewModel> items = new ArrayList<>();
    /**
     * Whether adapter position 0 is the header. getItemCount and every index conversion read it,
     * so it must change together with a notifyItemInserted(0) or notifyItemRemoved(0).
     */
    private boolean mUseHeader;

    /**
     * Passed to ReplayManager.prepareReplay. On start and stop it rebinds every row, so
     * onBindViewHolder checks ReplayManager.shouldShowReplayData again and can switch rows between
     * result text and replay positions.
     */
    private ReplayManager.replayListener replayListener = new ReplayManager.replayListener() {
        @Override
        public void onStarted() {
            notifyDataSetChanged();
        }

        @Override
        public void onStopped() {
            notifyDataSetChanged();
        }
    };

    /**
     * Taken from the application at construction. It resolves unknown chipcodes to registrations
     * and tells whether live tracking has expired, which decides the header in updatePositions.
     */
    private LiveTrackingManager liveTrackingManager;

    /**
     * Holds the replay controls. Its listeners are attached in
     * bindLiveTrackingExpiredHeaderViewHolder, and its progress bar is moved by EventBus events,
     * not by binding.
     */
    public class LiveTrackingExpiredHeaderViewHolder extends RecyclerView.ViewHolder {

        public final ProgressBar mPlaybackProgressBar;
        public final ImageView mPlaybackPlayBtn;
        public final TextView mPlaybackStatusText;
        public final TextView mPlaybackSpeedText;
        public final Button mResetButton;
        public final Button mFFButton;
        public final Button mREWButton;
        public final LinearLayout speedTextForClick;

        public LiveTrackingExpiredHeaderViewHolder(View itemView) {

            super(itemView);

            // Registers on the default EventBus so that ReplayInterfaceUpdateEvent posts reach
            // onEvent below and move the playback bar. The registration is dropped while the
            // header is detached from a window and taken again when it is attached.
            EventBus.getDefault().register(this);
            // The isRegistered checks are needed because the constructor has already registered
            // this holder, and greenrobot EventBus throws if the same subscriber registers twice.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (!EventBus.getDefault().isRegistered(LiveTrackingExpiredHeaderViewHolder.this)) {
                        EventBus.getDefault().register(LiveTrackingExpiredHeaderViewHolder.this);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (EventBus.getDefault().isRegistered(LiveTrackingExpiredHeaderViewHolder.this)) {
                        EventBus.getDefault().unregister(LiveTrackingExpiredHeaderViewHolder.this);
                    }
                }
            });

            mPlaybackProgressBar = (ProgressBar) itemView.findViewById((R.id.live_tracking_playback_progressbar));
            mPlaybackPlayBtn = (ImageView) itemView.findViewById((R.id.live_tracking_expired_play_btn));
            mPlaybackStatusText = (TextView) itemView.findViewById(R.id.live_tracking_playback_status_text);
            mPlaybackSpeedText = (TextView) itemView.findViewById(R.id.live_tracking_playback_speed_text);
            mResetButton = (Button) itemView.findViewById(R.id.live_tracking_expired_reset_btn);
            mFFButton = (Button) itemView.findViewById(R.id.live_tracking_expired_ff_btn);
            mREWButton = (Button) itemView.findViewById(R.id.live_tracking_expired_rew_btn);
            speedTextForClick = (LinearLayout) itemView.findViewById(R.id.live_tracking_expired_speed_text_click);

        }

        /**
         * Handles replay progress posted on the default bus. The maximum is only replaced when the
         * event carries a nonzero one, so an event with maxProgress 0 keeps the earlier maximum.
         * The value is narrowed to int for ProgressBar.
         */
        @Subscribe
        public void onEvent(ReplayInterfaceUpdateEvent replayInterfaceUpdateEvent) {
            if (mPlaybackProgressBar != null) {
                mPlaybackProgressBar.setProgress(replayInterfaceUpdateEvent.currentProgress);
                if (replayInterfaceUpdateEvent.maxProgress != 0) {
                    mPlaybackProgressBar.setMax((int) replayInterfaceUpdateEvent.maxProgress);
                }
            }


        }
    }

    /**
     * One participant row. The whole row view is the click target, and it reports the backing view
     * model to the listener given to the adapter.
     */
    public class LiveTrackingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView participantName;
        public final TextView participantBib;
        public final TextView participantInitials;
        public final TextView participantState;
        public final LiveTrackingProgressBar distanceProgressBar;
        public final TextView currentDistance;
        public final ImageView multiSportIcon;
        public final ProgressBar loadingIndicator;

        public LiveTrackingViewHolder(View itemView) {

            super(itemView);

            participantName = (TextView) itemView.findViewById(R.id.live_tracking_participant_name);
            participantBib = (TextView) itemView.findViewById(R.id.live_tracking_participant_bib);
            participantInitials = (TextView) itemView.findViewById(R.id.live_tracking_overview_initials);
            participantState = (TextView) itemView.findViewById(R.id.live_tracking_state);
            distanceProgressBar = (LiveTrackingProgressBar) itemView.findViewById(R.id.live_tracking_participant_progress_bar);
            currentDistance = (TextView) itemView.findViewById(R.id.live_tracking_distance_from_finish);
            multiSportIcon = (ImageView) itemView.findViewById(R.id.live_tracking_multi_sport_icon);
            loadingIndicator = (ProgressBar) itemView.findViewById(R.id.progress_bar);

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition is NO_POSITION while the row is not laid out, and such clicks are
            // dropped. With the header shown, a tap on adapter position 3 reports items.get(2).
            int pos = getLayoutPosition();
            if (pos != RecyclerView.NO_POSITION) {
                clickListener.onClickOnParticipant(mUseHeader ? items.get(pos - 1) : items.get(pos));
            }
        }
    }

    /**
     * The header is shown only when tracking has expired and the list is non-empty. For example,
     * an expired event with an empty list gets no header, and getItemCount returns 0.
     */
    public ParticipantOverviewAdapter(Context context, List<OverviewItemViewModel> items, boolean liveTrackingExpired, OnParticipantClickListener clickListener) {
        liveTrackingManager = EventApp.getApp().getLiveTrackingManager();
        mContext = context;
        mUseHeader = liveTrackingExpired && items.size() > 0;
        this.clickListener = clickListener;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER_VIEW : TYPE_REGISTRATION_VIEW;
    }

    /**
     * Inflates the header or the row layout without attaching it to the parent. Any other view
     * type throws, which can only happen if getItemViewType returns a new value.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        switch (viewType) {
            case TYPE_HEADER_VIEW: {
                holder = new LiveTrackingExpiredHeaderViewHolder(inflater.inflate(R.layout.live_tracking_expired_header, parent, false));
                break;
            }
            case TYPE_REGISTRATION_VIEW: {
                holder = new LiveTrackingViewHolder(inflater.inflate(R.layout.live_tracking_overview_list_item, parent, false));
                break;
            }
            default:
            {
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
            }
        }

        return holder;
    }

    /**
     * Header holders get the replay controls. Row holders choose between result binding and live
     * binding, based on the item at the header-adjusted index.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof LiveTrackingExpiredHeaderViewHolder) {

            final LiveTrackingExpiredHeaderViewHolder headerView = (LiveTrackingExpiredHeaderViewHolder) holder;
            bindLiveTrackingExpiredHeaderViewHolder(headerView);

        } else if (holder instanceof LiveTrackingViewHolder) {

            OverviewItemViewModel item = items.get(mUseHeader ? position - 1 : position);

            if (item != null) {
                // Stores the adapter position, header offset included, on the view model.
                item.position = position;
            }

            // Result text wins only when the item has a result and ReplayManager is not showing
            // replay data. During a replay, rows with results still show the replayed live
            // positions.
            if (item != null && item.result != null && !ReplayManager.shouldShowReplayData()) {
                bindResultsViewHolder((LiveTrackingViewHolder) holder, position);
            } else {
                bindLiveTrackingViewHolder((LiveTrackingViewHolder) holder, position);
            }
        }
    }

    /**
     * Renders the paused or playing label, the icon and the speed from the ReplayManager
     * singleton, and attaches the button listeners again on every bind.
     */
    private void bindLiveTrackingExpiredHeaderViewHolder(final LiveTrackingExpiredHeaderViewHolder holder) {

        holder.mPlaybackStatusText.setText(ReplayManager.getInstance().playbackIsPaused ?
                mContext.getResources().getString(R.string.event_timing_live_tracking_playback_paused) :
                mContext.getResources().getString(R.string.event_timing_live_tracking_playback_playing));

        holder.mPlaybackPlayBtn.setImageDrawable(ReplayManager.getInstance().playbackIsPaused ?
                mContext.getResources().getDrawable(R.drawable.ic_action_play) :
                mContext.getResources().getDrawable(R.drawable.ic_action_pause));

        // The stored playback interval is shown followed by an "x".
        holder.mPlaybackSpeedText.setText(ReplayManager.getInstance().mPlaybackIntervalInSeconds + "x");

        holder.mPlaybackPlayBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                AnalyticsWrapper.sendButtonPressEvent(mContext.getString(nl.sybelix.common.R.string.analytics_button_press_live_tracking_playback));

                // Resuming clears the paused flag before prepareReplay(listener, false) runs.
                // Pausing only sets the flag and updates the views, with no call into
                // ReplayManager.
                if (ReplayManager.getInstance().playbackIsPaused) {
                    holder.mPlaybackPlayBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_action_pause));
                    holder.mPlaybackStatusText.setText(mContext.getResources().getString(R.string.event_timing_live_tracking_playback_playing));
                    ReplayManager.getInstance().playbackIsPaused = false;
                    ReplayManager.getInstance().prepareReplay(replayListener, false);
                } else {
                    ReplayManager.getInstance().playbackIsPaused = true;
                    holder.mPlaybackStatusText.setText(mContext.getResources().getString(R.string.event_timing_live_tracking_playback_paused));
                    holder.mPlaybackPlayBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_action_play));
                }

            }
        });

        holder.mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ReplayManager.getInstance().playbackIsPaused = true;
                // Reset forces the paused flag and calls prepareReplay with true. The views are
                // then drawn from whatever flag prepareReplay leaves behind, not assumed to be
                // paused.
                ReplayManager.getInstance().prepareReplay(replayListener, true);

                holder.mPlaybackStatusText.setText(ReplayManager.getInstance().playbackIsPaused ?
                        mContext.getResources().getString(R.string.event_timing_live_tracking_playback_paused) :
                        mContext.getResources().getString(R.string.event_timing_live_tracking_playback_playing));

                holder.mPlaybackPlayBtn.setImageDrawable(ReplayManager.getInstance().playbackIsPaused ?
                        mContext.getResources().getDrawable(R.drawable.ic_action_play) :
                        mContext.getResources().getDrawable(R.drawable.ic_action_pause));

            }
        });

        // Fast-forward and rewind both step the speed one entry through the speed table, see
        // setPlaybackSpeed.
        holder.mFFButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPlaybackSpeed(holder, true);
            }
        });

        holder.mREWButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPlaybackSpeed(holder, false);
            }
        });
    }

    /**
     * Holders are recycled, so the icon, progress bar, spinner and state text are reset first. The
     * race name is written as default text that later steps may overwrite.
     */
    private void bindLiveTrackingViewHolder(final LiveTrackingViewHolder holder, final int position) {

        final Registration registration = getRegistrationForPosition(position);

        if (registration == null) {

            // With no registration, the row keeps whatever a previous bind left in it.
            Timber.e("registraion is null!! Not updating view.");

        } else {

            setViewHolderName(holder, registration);

            // setViewHolderName hides the progress bar, so it is made visible again here, after
            // that call.
            holder.multiSportIcon.setVisibility(View.GONE);
            holder.distanceProgressBar.setVisibility(View.VISIBLE);
            holder.distanceProgressBar.setSingleDivision(0);
            holder.loadingIndicator.setVisibility(View.VISIBLE);
            holder.participantState.setText("");
            EventRacesModel.EventRaceSummary eventRaceSummary = EventRacesHelper.getRaceSummary(registration.RaceId);
            if (eventRaceSummary != null) {
                holder.currentDistance.setText(eventRaceSummary.Name);
            }

            LiveRacePosition liveRacePosition = items.get(mUseHeader ? position - 1 : position).livePosition;

            // updatePositions only matches items with a non-empty chipcode, so a row without one
            // never gets live data. A position in WAITING_GUNSHOT at 0 m is built for it, so it
            // shows a waiting state instead of the loading spinner.
            if (StringUtil.isNullOrEmpty(registration.Chipcode)) {

                LiveRacePosition dummyRacePosition = new LiveRacePosition();

                dummyRacePosition.eventId = registration.EventId;
                dummyRacePosition.raceId = registration.RaceId;
                dummyRacePosition.position = new ParticipantSummary(ParticipantSummary.State.WAITING_GUNSHOT);
                dummyRacePosition.position.distanceFromStartInM = 0;
                liveRacePosition = dummyRacePosition;
            }

            // True when a real or built position exists. A null livePosition means no update has
            // arrived yet for this chipcode.
            boolean liveDataAvailable = liveRacePosition != null && liveRacePosition.position != null;
            boolean isMultiSport = isPositionMultiSport(position);

            if (liveDataAvailable) {

                holder.loadingIndicator.setVisibility(View.GONE);

                if (isMultiSport) {
                    // Only reached when isMultiSport is true, which requires mEventRacesModel to
                    // be non-null; setViewHolderMultiSportIcon relies on that.
                    setViewHolderMultiSportIcon(holder, liveRacePosition);
                }

                if (isMultiSport) {
                    setViewHolderDistanceMultiSport(holder, liveRacePosition);
                } else {
                    setViewHolderDistanceSingleSport(holder, liveRacePosition);
                }

                setViewHolderState(holder, liveRacePosition);
                setViewHolderProgressBar(position, holder, liveRacePosition);

            } else {

                holder.loadingIndicator.setVisibility(View.GONE);
                // With no live data, passing null sends setViewHolderProgressBar to its branch
                // that writes the race name or the not-available text.
                setViewHolderProgressBar(position, holder, null);
            }
        }
    }

    /**
     * Binds a finished result. The registration comes from the result, or from the item when the
     * result has none. The progress bar is set INVISIBLE rather than GONE, so the row keeps its
     * height.
     */
    private void bindResultsViewHolder(final LiveTrackingViewHolder holder, final int position) {

        final ParticipantResult result = items.get(mUseHeader ? position - 1 : position).result;

        Registration registration;

        if (result != null) {
            registration = result.Registration;
        } else {
            registration = getRegistrationForPosition(position);
        }

        if (registration != null) {
            setViewHolderName(holder, registration);
        }

        holder.multiSportIcon.setVisibility(View.GONE);
        // This must follow setViewHolderName, which sets the bar to GONE.
        holder.distanceProgressBar.setVisibility(View.INVISIBLE);
        holder.distanceProgressBar.setSingleDivision(0);
        holder.loadingIndicator.setVisibility(View.GONE);
        holder.participantState.setText("");

        if (registration != null) {
            EventRacesModel.EventRaceSummary eventRaceSummary = EventRacesHelper.getRaceSummary(registration.RaceId);
            if (eventRaceSummary != null) {
                holder.currentDistance.setText(eventRaceSummary.Name);
            }
        }

        // A non-Ok validity shows the matching status text, and any other non-Ok value leaves the
        // text empty. A null or Ok validity shows the finish time.
        if (result.Validity != null && result.Validity != ParticipantResult.ValidityStatus.Ok) {

            if (result.Validity == ParticipantResult.ValidityStatus.DidNotStart) {
                holder.participantState.setText(R.string.event_timing_live_tracking_participant_state_did_not_start);
            } else if (result.Validity == ParticipantResult.ValidityStatus.Disqualified) {
                holder.participantState.setText(R.string.event_timing_live_tracking_participant_state_disqualified);
            } else if (result.Validity == ParticipantResult.ValidityStatus.DidNotFinish) {
                holder.participantState.setText(R.string.event_timing_live_tracking_participant_state_did_not_finish);
            } else if (result.Validity == ParticipantResult.ValidityStatus.MightNotFinish) {
                holder.participantState.setText(R.string.event_timing_live_tracking_participant_state_might_not_finish);
            }

        } else {
            // Chip time is preferred. When ChipTimeInS is 0, the gun time is formatted instead,
            // for example GunTimeInS 3725 is passed to secondesToDisplay. Both cases use the same
            // string resource.
            holder.participantState.setText(result.ChipTimeInS == 0 ?
                    StringFormatter.fromResource(mContext, R.string.event_timing_live_tracking_finished_chiptime)
                            .with("time", RunDataFormatter.secondesToDisplay(result.GunTimeInS, true)).toString() :
                    StringFormatter.fromResource(mContext, R.string.event_timing_live_tracking_finished_chiptime)
                            .with("time", RunDataFormatter.secondesToDisplay(result.ChipTimeInS, true)).toString()
            );

        }

    }

    /**
     * The finish distance is the DistanceFromStartInM of the last split, or 0 with no splits. At 0
     * m covered only the total is shown; otherwise, for example, 5200 m of 10000 m fills "current"
     * and "total" in the distance_of_total resource.
     */
    private void setViewHolderDistanceSingleSport(LiveTrackingViewHolder holder, LiveRacePosition liveRacePosition) {
        final ParticipantSummary participantSummary = liveRacePosition.position;

        int finishDistanceInMeter = 0;

        if (liveRacePosition.hasSplits()) {
            finishDistanceInMeter = liveRacePosition.splits.get(liveRacePosition.splits.size() - 1).DistanceFromStartInM;
        }

        final String finishDistance = RunDataFormatter.getFormattedDistanceInKmOrMile(
                finishDistanceInMeter,
                true,
                Constants.ONE_DECIMAL_FORMAT);

        String progressString;

        if (participantSummary.distanceFromStartInM == 0) {
            progressString = finishDistance;
        } else {

            String currentDistance = RunDataFormatter.getFormattedDistanceInKmOrMile(
                    participantSummary.distanceFromStartInM,
                    true,
                    Constants.ONE_DECIMAL_FORMAT);

            progressString = StringFormatter.fromResource(mContext, R.string.event_timing_live_tracking_distance_of_total)
                    .with("current", currentDistance)
                    .with("total", finishDistance).toString();
        }

        holder.currentDistance.setText(progressString);
    }

    /**
     * Writes leg progress only when the position has legs, a last passed leg, race metadata and a
     * leg with that id all exist; otherwise the race name set earlier stays. STARTED and
     * MIGHT_NOT_FINISH show current of total for that leg, or the transition text on a TRANSITION
     * leg. Every other state shows the race name.
     */
    private void setViewHolderDistanceMultiSport(LiveTrackingViewHolder holder, LiveRacePosition liveRacePosition) {

        if (liveRacePosition.hasLegs()) {

            LiveLegSummary currentLegLive = liveRacePosition.getLastPassedLeg();

            if (currentLegLive != null && mEventRacesModel != null) {

                EventRacesModel.EventRaceSummary eventRaceSummary = mEventRacesModel.getRaceById(liveRacePosition.raceId);

                if (eventRaceSummary != null && eventRaceSummary.hasLegs()) {
                    LegSummary currentLeg = eventRaceSummary.getLegById(currentLegLive.id);

                    if (currentLeg != null) {

                        String progressString;

                        switch (liveRacePosition.position.getState()) {
                            case STARTED:
                            case MIGHT_NOT_FINISH: {
                                String currentDistance = RunDataFormatter.getFormattedDistanceInKmOrMile(
                                        currentLegLive.currentDistanceInM,
                                        true,
                                        Constants.ONE_DECIMAL_FORMAT);

                                String totalDistance = RunDataFormatter.getFormattedDistanceInKmOrMile(
                                        currentLeg.totalDistanceInM,
                                        true,
                                        Constants.ONE_DECIMAL_FORMAT);

                                progressString = StringFormatter.fromResource(mContext,
                                        R.string.event_timing_live_tracking_distance_of_total)
                                        .with("current", currentDistance)
                                        .with("total", totalDistance).toString();

                                if (currentLeg.sportType == SportType.TRANSITION) {
                                    progressString = mContext.getString(R.string.event_timing_live_tracking_participant_in_transition);
                                }

                                break;
                            }
                            default:
                                progressString = eventRaceSummary.Name;
                                break;
                        }

                        holder.currentDistance.setText(progressString);

                    }
                }
            }
        }
    }

    /**
     * A non-null Bibtag is shown with the short bib prefix, even when empty. The initials
     * background is tinted with the registration colour using SRC_IN.
     */
    private void setViewHolderName(LiveTrackingViewHolder holder, Registration registration) {

        holder.participantName.setText(registration.DisplayName);

        if (registration.Bibtag != null) {
            holder.participantBib.setVisibility(View.VISIBLE);
            holder.participantBib.setText(mContext.getString(nl.sybelix.common.R.string.bib_short) + " " + registration.Bibtag);
        } else {
            holder.participantBib.setVisibility(View.GONE);
        }

        holder.participantInitials.setText(registration.Initials);

        // Hides the progress bar on every call; each caller sets its own visibility afterwards.
        holder.distanceProgressBar.setVisibility(View.GONE);

        Drawable d = holder.participantInitials.getBackground();
        d.setColorFilter(registration.getStyleColor(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * State text from the participant's state. Most states use their enum string resource. STARTED
     * shows an ETA, and FINISHED shows the estimated finish time when there is one, else a plain
     * finished label.
     */
    private void setViewHolderState(LiveTrackingViewHolder holder, LiveRacePosition liveRacePosition) {

        String stateText = "";

        ParticipantSummary part = liveRacePosition.position;

        switch (part.getState()) {
            case MIGHT_NOT_FINISH:
            case WAITING_GUNSHOT:
            case DID_NOT_FINISH:
            case DID_NOT_START:
            case DISQUALIFIED:
                stateText = mContext.getString(part.getState().stringResId);
                break;
            case STARTED:
                stateText = getEtaString(part);
                break;
            case FINISHED:
                if (part.estimatedFinishTimeUtc != null) {
                    stateText = StringFormatter.fromResource(mContext, R.string.event_timing_live_tracking_finished_description).
                            with("time", shortTimeFormat.format(part.estimatedFinishTimeUtc)).toString();
                } else {
                    stateText = mContext.getString(R.string.event_timing_live_tracking_finished);
                }
                break;
            default:
                break;
        }

        holder.participantState.setText(stateText);

    }

    /**
     * Builds "ETA" text from estimatedFinishTimeUtc in the shared short time format. A nonzero
     * accuracyInS adds " ± " plus secondsToMinutes(accuracyInS) and the short minute unit. With no
     * estimate, the plain started text is returned and the accuracy is ignored.
     */
    private String getEtaString(ParticipantSummary part) {
        int accuracyInS = part.accuracyInS;
        String accuracy = "";

        if (accuracyInS != 0) {
            accuracy = " ± " + RunDataFormatter.secondsToMinutes(accuracyInS) + " " + mContext.getString(com.sybelix.trainingplans.R.string.training_plan_unit_minute_short);
        }

        return part.estimatedFinishTimeUtc != null ?
                StringFormatter.fromResource(mContext, R.string.event_timing_live_tracking_eta_description).
                        with("time", shortTimeFormat.format(part.estimatedFinishTimeUtc) + accuracy).toString() :
                mContext.getString(R.string.event_timing_live_tracking_participant_state_started);
    }

    /**
     * With splits, a multisport row gets per-leg divisions from the race (only if the race has
     * legs), and a single-sport row gets covered distance over finish distance. Without splits,
     * the distance text is replaced by the race name or not_available. The bar is tinted with the
     * registration colour in both cases.
     */
    private void setViewHolderProgressBar(int position, LiveTrackingViewHolder holder, LiveRacePosition liveRacePosition) {

        EventRacesModel.EventRaceSummary race = getRaceAtPosition(position);

        if (liveRacePosition != null && liveRacePosition.hasSplits()) {

            if (isPositionMultiSport(position)) {
                if (race != null && race.hasLegs()) {
                    holder.distanceProgressBar.setDivision(race, liveRacePosition);
                }
            } else {
                int finishDistanceInMeter = liveRacePosition.splits.get(liveRacePosition.splits.size() - 1).DistanceFromStartInM;
                // Ratio capped at 1: 7500 m of 10000 m gives 0.75, and 10400 m of 10000 m gives 1.
                float relativeProgress = Math.min(((float) liveRacePosition.position.distanceFromStartInM / finishDistanceInMeter), 1);
                holder.distanceProgressBar.setSingleDivision(relativeProgress);
            }

            holder.distanceProgressBar.setVisibility(View.VISIBLE);
            holder.distanceProgressBar.setColor(getRegistrationForPosition(position).getStyleColor());

        } else {

            if (race != null && StringUtil.isNotNullOrEmpty(race.Name)) {
                holder.currentDistance.setText(race.Name);
            } else {
                holder.currentDistance.setText(mContext.getString(nl.sybelix.common.R.string.not_available));
            }

            holder.distanceProgressBar.setColor(getRegistrationForPosition(position).getStyleColor());
        }
    }

    /**
     * Finds the race leg whose id equals the last passed leg. The loop does not stop at a match,
     * so the last matching leg wins. The icon is shown only for STARTED or MIGHT_NOT_FINISH with a
     * resource found; otherwise it stays GONE from the bind reset. The value -1 marks that no icon
     * was found.
     */
    private void setViewHolderMultiSportIcon(LiveTrackingViewHolder holder, @NonNull LiveRacePosition liveRacePosition) {
        if (liveRacePosition.hasLegs()) {
            EventRacesModel.EventRaceSummary race = mEventRacesModel.getRaceById(liveRacePosition.raceId);

            if (race != null && race.hasLegs()) {
                int imageResourceId = -1;
                LiveLegSummary lastLegPassed = liveRacePosition.getLastPassedLeg();
                if (lastLegPassed != null) {
                    for (LegSummary leg : race.legs) {
                        if (leg.Id == lastLegPassed.id) {
                            if (leg.sportType != null) {
                                imageResourceId = leg.sportType.getIconResId();
                            }
                        }
                    }
                    if (imageResourceId != -1 && (liveRacePosition.position.getState() == ParticipantSummary.State.STARTED || liveRacePosition.position.getState() == ParticipantSummary.State.MIGHT_NOT_FINISH)) {
                        holder.multiSportIcon.setVisibility(View.VISIBLE);
                        holder.multiSportIcon.setImageResource(imageResourceId);
                    }
                }
            }
        }
    }

    /**
     * Resolves the race summary for the row's registration RaceId through the model from
     * setRaceInfo. It may return null, and callers check for it.
     */
    @Nullable
    private EventRacesModel.EventRaceSummary getRaceAtPosition(int position) {

        EventRacesModel.EventRaceSummary race;

        if (mEventRacesModel == null && getRegistrationForPosition(position) != null) {
            return null;
        }

        race = mEventRacesModel.getRaceById(getRegistrationForPosition(position).RaceId);

        return race;
    }

    /**
     * Static, so every adapter instance shares it. It formats ETA and finish times in the default
     * locale's short time style.
     */
    public static DateFormat shortTimeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

    @Override
    public int getItemCount() {
        // Adds one slot for the header when it is shown.
        return mUseHeader ? items.size() + 1 : items.size();
    }

    public boolean isPositionHeader(int position) {
        return position == 0 && mUseHeader;
    }

    /**
     * True only when race metadata is set, the row has a registration, and its race is MULTISPORT.
     * Any missing piece gives false.
     */
    public boolean isPositionMultiSport(int position) {
        boolean multiSport = false;
        Registration registration = getRegistrationForPosition(position);

        if (mEventRacesModel != null && registration != null) {
            EventRacesModel.EventRaceSummary raceSummary = mEventRacesModel.getRaceById(registration.RaceId);
            if (raceSummary != null) {
                multiSport = raceSummary.sportType == SportType.MULTISPORT;
            }
        }

        return multiSport;
    }

    /**
     * Each incoming position is matched by non-empty chipcode. The first matching item takes it
     * and is redrawn. An unmatched position becomes a new item only if the manager knows a
     * registration for that chipcode. Afterwards the header is recomputed from the expired state,
     * and an insert or remove at 0 is notified when it flips.
     */
    public void updatePositions(List<LiveRacePosition> positions) {

        if (positions != null) {

            for (LiveRacePosition p : positions) {

                boolean itemHasBeenUpdated = false;

                for (int i = 0; i < items.size(); i++) {

                    OverviewItemViewModel item = items.get(i);

                    if (item.getRegistration() != null
                            && StringUtil.isNotNullOrEmpty(item.getRegistration().Chipcode)
                            && StringUtil.isNotNullOrEmpty(p.chipCode)
                            && item.getRegistration().Chipcode.equals(p.chipCode)) {

                        item.livePosition = p;
                        notifyItemChanged(mUseHeader ? i + 1 : i);
                        itemHasBeenUpdated = true;
                        break;
                    }
                }

                if (!itemHasBeenUpdated) {

                    Registration r = liveTrackingManager.getRegistrationByChipcode(p.chipCode);

                    if (r != null) {

                        OverviewItemViewModel item = new OverviewItemViewModel(p);
                        items.add(item);
                        // indexOf finds the item just appended, and the index is shifted by one
                        // when the header is shown.
                        notifyItemInserted(mUseHeader ? items.indexOf(item) + 1 : items.indexOf(item));

                    }
                }
            }

            boolean hadHeader = mUseHeader;
            mUseHeader = items.size() > 0 && liveTrackingManager.isLiveTrackingExpired();
            if (mUseHeader && !hadHeader) {
                notifyItemInserted(0);
            } else if (!mUseHeader && hadHeader) {
                notifyItemRemoved(0);
            }

        }
    }

    /**
     * Forces the header on, even when tracking has not expired. Each result is matched to an item
     * by non-empty Bibtag; a match stores the result, otherwise a new item is appended. Every
     * result must carry a Registration, because its Bibtag is read.
     */
    public void setResults(final List<ParticipantResult> results) {

        if (!mUseHeader) {
            mUseHeader = true;
            notifyItemInserted(0);
        }

        // doOnNext sits after observeOn(mainThread), so the list edits and notify calls run on the
        // main thread, one result at a time.
        Observable.from(results).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1() {
                    @Override
                    public void call(Object o) {
                        ParticipantResult result = (ParticipantResult) o;

                        boolean itemHasBeenUpdated = false;

                        for (int i = 0; i < items.size(); i++) {

                            OverviewItemViewModel item = items.get(i);

                            if (item.getRegistration() != null
                                    && StringUtil.isNotNullOrEmpty(item.getRegistration().Bibtag)
                                    && item.getRegistration().Bibtag.equals(result.Registration.Bibtag)) {

                                item.result = result;
                                itemHasBeenUpdated = true;
                                notifyItemChanged(mUseHeader ? i + 1 : i);
                                break;
                            }
                        }

                        if (!itemHasBeenUpdated) {

                            OverviewItemViewModel item = new OverviewItemViewModel(result);
                            items.add(item);
                            notifyItemInserted(mUseHeader ? items.indexOf(item) + 1 : items.indexOf(item));

                        }
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        Timber.d(String.format("%s results added.", results.size()));
                    }
                }).subscribe();
    }

    /**
     * Returns the adapter's own list. Changes made to it without a notify call leave the adapter
     * out of step.
     */
    public List<OverviewItemViewModel> getItems() {
        return items;
    }

    /**
     * Takes an adapter position, not a list index. With the header shown, position 0 maps to index
     * -1, so it must only be called for rows.
     */
    @Nullable
    public Registration getRegistrationForPosition(int position) {
        int i = mUseHeader ? position - 1 : position;
        OverviewItemViewModel model = items.get(i);
        return model.getRegistration();
    }

    /**
     * Registrations without an ExternalId are ignored. The loop does not break, so every item
     * sharing the ExternalId gets the new registration and is redrawn. With no match, the
     * registration is appended as a new item.
     */
    public void insertRegistration(final Registration registration) {

        if (registration == null || StringUtil.isNullOrEmpty(registration.ExternalId)) {
            return;
        }

        boolean itemHasbeenUpdated = false;

        for (int i = 0; i < items.size(); i++) {

            OverviewItemViewModel item = items.get(i);

            if (item.getRegistration() != null && !StringUtil.isNullOrEmpty(item.getRegistration().ExternalId)
                    && item.getRegistration().ExternalId.equals(registration.ExternalId)) {
                item.setRegistration(registration);
                itemHasbeenUpdated = true;
                notifyItemChanged(mUseHeader ? i + 1 : i);
            }
        }

        if (!itemHasbeenUpdated) {

            OverviewItemViewModel item = new OverviewItemViewModel(registration);
            items.add(item);
            notifyItemInserted(mUseHeader ? items.indexOf(item) + 1 : items.indexOf(item));

        }
    }

    /**
     * Walks the items in order and removes only the first one that matches on ExternalId, then
     * Chipcode, then Bibtag, each checked only when the given registration has that value
     * non-empty. Items without a registration are skipped.
     */
    public void removeRegistration(final Registration registration) {

        if (registration == null) {
            return;
        }

        OverviewItemViewModel itemToRemove = null;

        for (OverviewItemViewModel item : items) {

            if (item.getRegistration() == null) {
                continue;
            }

            if (StringUtil.isNotNullOrEmpty(registration.ExternalId) &&
                    registration.ExternalId.equals(item.getRegistration().ExternalId)) {
                itemToRemove = item;
                break;
            } else if (StringUtil.isNotNullOrEmpty(registration.Chipcode) &&
                    registration.Chipcode.equals(item.getRegistration().Chipcode)) {
                itemToRemove = item;
                break;
            } else if (StringUtil.isNotNullOrEmpty(registration.Bibtag) &&
                    registration.Bibtag.equals(item.getRegistration().Bibtag)) {
                itemToRemove = item;
                break;
            }
        }

        if (itemToRemove != null) {
            removeItem(items.indexOf(itemToRemove));
        }
    }

    /**
     * Converts the list index into an adapter position for the removal notice.
     */
    private void removeItem(int pos) {
        items.remove(pos);
        notifyItemRemoved(mUseHeader ? pos + 1 : pos);
    }

    /**
     * Moves the replay interval one step through Constants.PLAYBACK_SPEEDS, stopping at both ends.
     * If the current interval is not in the table, indexOf gives -1, and both directions land on
     * index 0: slowing down clamps there, and speeding up steps from -1 to 0.
     */
    private void setPlaybackSpeed(LiveTrackingExpiredHeaderViewHolder holder, boolean speedUp) {

        int index;
        int currentSpeed = ReplayManager.getInstance().mPlaybackIntervalInSeconds;
        List<Integer> speeds = ArrayUtil.toIntegerList(Constants.PLAYBACK_SPEEDS);

        index = speeds.indexOf(currentSpeed);

        if (index <= 0 && !speedUp) {
            index = 0;
            ReplayManager.getInstance().mPlaybackIntervalInSeconds = speeds.get(index);
        } else if (index >= speeds.size() - 1 && speedUp) {
            index = speeds.size() - 1;
            ReplayManager.getInstance().mPlaybackIntervalInSeconds = speeds.get(index);
        } else {
            index = speedUp ? index + 1 : index - 1;
            ReplayManager.getInstance().mPlaybackIntervalInSeconds = speeds.get(index);
        }

        holder.mPlaybackSpeedText.setText(ReplayManager.getInstance().mPlaybackIntervalInSeconds + "x");

    }

    /**
     * Only stores the model; visible rows keep their old binding until they are bound again.
     */
    public void setRaceInfo(EventRacesModel eventRacesModel) {
        mEventRacesModel = eventRacesModel;
    }

    /**
     * Receives the view model of the tapped row. The header never reports clicks, because no click
     * listener is set on its item view.
     */
    public interface OnParticipantClickListener {
        void onClickOnParticipant(OverviewItemViewModel item);
    }
}

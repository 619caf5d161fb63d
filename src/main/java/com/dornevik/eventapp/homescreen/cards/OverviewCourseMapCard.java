/*
 * Home-screen tile showing a course map preview plus counts of tracks and points of interest.
 * onLoad loads the preview image and reads the races model. When the races are not available yet,
 * it hides the counter icons, sets mWaitingForRaces and subscribes to EventBus. Either an
 * EventRacesModel delivered on the main thread or reattachment while still waiting runs onLoad
 * again. Detaching unregisters, so a pending wait picks up again on the next attach.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.livetracking.helpers.EventRacesHelper;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.util.DrawableThemer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.RoundedTransformation;

public class OverviewCourseMapCard extends FrameLayout implements LoadTile {
    private final static String TAG = "CourseMapTile";
    private ImageView imageView;
    private ProgressBar progressBar;

    private ImageView imgCountTracks;
    private ImageView imgCountPois;
    private TextView txtCountTracks;
    private TextView txtCountPois;

    private final Context mContext;

    /**
     * True while onLoad is waiting for races. onAttachedToWindow reads it, and it is cleared
     * before each retry.
     */
    private boolean mWaitingForRaces;

    public OverviewCourseMapCard(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public OverviewCourseMapCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public OverviewCourseMapCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setup();
    }

    private void setup() {
        View v = inflate(getContext(), R.layout.tile_course_map, this);
        imageView = (ImageView)v.findViewById(R.id.tile_map_image);
        progressBar = (ProgressBar)v.findViewById(R.id.tile_generic_progress_indicator);

        txtCountTracks = (TextView)v.findViewById(R.id.tile_course_map_count_tracks);
        imgCountTracks = (ImageView)v.findViewById(R.id.tile_course_map_count_tracks_img);
        txtCountPois = (TextView)v.findViewById(R.id.tile_course_map_count_pois);
        imgCountPois = (ImageView)v.findViewById(R.id.tile_course_map_count_pois_img);

        // Both counter icons are tinted white through DrawableThemer.
        imgCountTracks.setImageDrawable(DrawableThemer.ThemedDrawable(mContext.getResources()
                .getDrawable(R.drawable.tile_map_tracks), getResources().getColor(nl.sybelix.common.R.color.white)));

        imgCountPois.setImageDrawable(DrawableThemer.ThemedDrawable(mContext.getResources()
                .getDrawable(R.drawable.tile_map_pois), getResources().getColor(nl.sybelix.common.R.color.white)));
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        // Without a preview URL nothing is loaded, counters included. onLoad never reads its
        // arguments, which is why the retries pass null.
        if (ConfigManager.getInstance().getEventConfigurationModel().Configuration.CourseMapsPreviewUrl != null) {
            PicassoWrapper.with(getContext())
                    .load(Uri.parse(ConfigManager.getInstance().getEventConfigurationModel().Configuration.CourseMapsPreviewUrl))
                    .fit()
                    .centerCrop()
                    .transform(new RoundedTransformation(2, 0))
                    .into(imageView);


            // Null here means the races are not available yet.
            EventRacesModel model = EventRacesHelper.getEventRacesModel();

            if (model != null) {
                progressBar.setVisibility(GONE);

                // prepare POI and tracks counters
                int count = 0;
                // Points of interest are summed over all races, skipping any race with a null
                // list. For example, races with 3, null and 5 give 8, next to a track count of 3.
                for (EventRacesModel.EventRaceSummary race : model.Races) {
                    if(race.getPointsOfInterest() != null){
                        count += race.getPointsOfInterest().size();
                    }
                }
                // Appending "" turns the ints into strings. Passing an int directly to setText
                // would be read as a string resource id.
                txtCountPois.setText(count + "");
                txtCountTracks.setText(model.Races.size() + "");

                if(imgCountPois != null && imgCountTracks != null) {
                    imgCountTracks.setVisibility(VISIBLE);
                    imgCountPois.setVisibility(VISIBLE);
                }
            } else {
                progressBar.setVisibility(GONE);
                if(imgCountPois != null && imgCountTracks != null) {
                    imgCountTracks.setVisibility(GONE);
                    imgCountPois.setVisibility(GONE);
                }
                Log.e(TAG, "Error loading coursemaptile.");
                // The races are being fetched: the counts follow once they arrive.
                mWaitingForRaces = true;
                // Guarded so that a repeated onLoad while still waiting does not register the card
                // twice.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }
            }
        }
    }

    /**
     * Any posted EventRacesModel ends the wait. The card unregisters first, then reruns onLoad,
     * which reads the model from EventRacesHelper rather than from the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRacesModel eventRacesModel) {
        EventBus.getDefault().unregister(this);
        mWaitingForRaces = false;
        onLoad(null, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Covers a wait that outlived a detach, which had dropped the subscription. onLoad
        // registers again if the races are still missing.
        if (mWaitingForRaces) {
            mWaitingForRaces = false;
            onLoad(null, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the bus from delivering to a detached card. mWaitingForRaces is left as it is, so
        // a pending load resumes on reattach.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDetachedFromWindow();
    }
}

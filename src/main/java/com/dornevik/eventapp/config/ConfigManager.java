/*
 * Keeps the current event configuration in memory as a lazily created singleton. When nothing
 * usable is held, a read loads the model from the cache file, or else from the bundled asset JSON.
 * That model passes through tryPostConfigModelToBus, which ConfigApi also calls with server
 * results. That method is where the held model gets replaced, and it posts to EventBus only when
 * the model is newer. For multi-event apps, reads return the selected sub-event's model instead of
 * the parent.
 */
package com.dornevik.eventapp.config;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.util.MultiEventSettingsHelper;
import com.sybelix.trainingplans.R;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ConfigManager implements ConfigApi.ConfigApiListener {

    private static ConfigManager instance;

    public final ConfigApi configApi = new ConfigApi(this);

    private static final String JSON_ASSETS_DIR = "jsoncache";

    /**
     * volatile so that a model stored from ConfigApi's background thread is seen by readers on
     * other threads.
     */
    private volatile EventConfigurationModel mEventConfigurationModel;

    /**
     * Creates the instance lazily, checking for null again inside the class lock after the first
     * check.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public EventConfigurationModel getEventConfigurationModel() {
        return getEventConfigurationModel(false);
    }

    @NonNull
    private EventConfigurationModel getEventConfigurationModel(boolean forceDownload) {
        if (forceDownload || mEventConfigurationModel == null || mEventConfigurationModel.Tiles == null || mEventConfigurationModel.Configuration == null) {
            getModelFromCacheOrAssets();
        }

        // For multi-event apps with a selected event id other than 0, the loop keeps the last
        // sub-event whose Configuration.Id matches. For example, id 5 with sub-events 3 and 5
        // returns the second. With no match the parent is returned.
        if (mEventConfigurationModel.Configuration.IsMultiEventApp && MultiEventSettingsHelper.getCurrentEventId(EventApp.getApp().getContext()) != 0) {
            EventConfigurationModel model = null;
            for (EventConfigurationModel subEvent : mEventConfigurationModel.SubEvents) {
                if (subEvent.Configuration.Id == MultiEventSettingsHelper.getCurrentEventId(EventApp.getApp().getContext())) {
                    model = subEvent;
                }
            }
            if (model != null)
                return model;
        }

        return mEventConfigurationModel;
    }

    /**
     * Loads lazily in the same way, but always returns the top-level model, never a sub-event.
     */
    public EventConfigurationModel getParentModel() {
        if (mEventConfigurationModel == null || mEventConfigurationModel.Tiles == null || mEventConfigurationModel.Configuration == null) {
            getModelFromCacheOrAssets();
        }

        return mEventConfigurationModel;
    }

    /**
     * The cache file wins over the bundled asset. The result goes through tryPostConfigModelToBus,
     * which stores it.
     */
    private void getModelFromCacheOrAssets() {
        EventConfigurationModel model = tryLoadModelFromCache();

        if (model == null) {
            Timber.d("No cached model found, loading assets version.");
            model = getConfigFromAssets();
        } else {
            Timber.d("Model loaded from cache.");
        }

        tryPostConfigModelToBus(model);
    }

    public void forceApiCallToRefreshConfigCache() {
        if (CacheManager.isNetworkAvailable(EventApp.getApp().getContext())) {
            // Runs after 5000 ms on the calling thread's Looper, which new Handler() needs.
            // Nothing is scheduled when the network is unavailable.
            new Handler().postDelayed(configApi::getConfigFromServerToStoreInCache, 5000);
        }
    }

    @Override
    public void tryPostConfigModelToBus(EventConfigurationModel model) {
        if (model == null) {
            Timber.e("EventConfigModel is null. This should not happen.");
        } else {
            // Posting needs a strictly later LastModifiedUtc, but the model is stored either way.
            // For example, if 10:00 is held and 09:00 arrives, nothing is posted, yet the 09:00
            // model becomes current.
            if (mEventConfigurationModel == null || model.Configuration.LastModifiedUtc.after(mEventConfigurationModel.Configuration.LastModifiedUtc)) {
                Timber.d("Config model loaded and new(er), posting to eventbus.");
                EventBus.getDefault().post(model);
            } else {
                Timber.d("Not posting model to eventbus, not newer than the one we already have.");
            }

            mEventConfigurationModel = model;
        }
    }

    private EventConfigurationModel tryLoadModelFromCache() {
        // This is the same file name that ConfigApi.forceNewCacheDownload writes to.
        File dataFile = new File(EventApp.getApp().getContext().getCacheDir(), ConfigHelper.getCacheFileName());
        return CacheManager.getResultFromFile(dataFile, Integer.MAX_VALUE, EventApp.getApp().getContext(), EventConfigurationModel.class);
    }

    @Nullable
    private EventConfigurationModel getConfigFromAssets() {
        EventConfigurationModel model = new EventConfigurationModel();

        try {
            // Reads jsoncache/event_configuration_<id>. If opening it throws IOException, the
            // empty model created above is returned, not null.
            model = CacheManager.readFromJson(EventApp.getApp().getContext().getAssets().open(JSON_ASSETS_DIR + "/" + "event_configuration_" + EventApp.getApp().getContext().getResources().getInteger(R.integer.config_event_id)), EventConfigurationModel.class);
        } catch (IOException e) {
            Timber.e(e);
        }

        if (model != null) {
            Timber.d("Config loaded from assets.");
            return model;
        } else {
            Timber.e("No config in assets.");
            return null;
        }
    }

    public boolean featureHasActivityEnabled() {
        return getEventConfigurationModel().Configuration.FeatureActivityTrackingEnabled;
    }

    public boolean featurePersonalPhotosEnabled() {
        return getEventConfigurationModel().Configuration.FeaturePersonalPhotosEnabled;
    }

    public boolean featurePersonalVideosEnabled() {
        return getEventConfigurationModel().Configuration.FeaturePersonalVideosEnabled;
    }

    /**
     * This method will return whether or not Live Tracking is currently available for the current event, i.e. the
     * current time lies within its Live Tracking availability window.
     */
    public boolean isLiveTrackingCurrentlyAvailable() {
        // Both bounds are exclusive. Each getEventConfigurationModel call may return a sub-event's
        // model rather than the parent.
        return getEventConfigurationModel().Configuration != null &&
                new Date().after(getEventConfigurationModel().Configuration.LiveTrackingAvailableFromUtc)
                && new Date().before(getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc);
    }

    /**
     * && binds tighter than ||. So Id 1147 always shows leaderboards, and any other event needs
     * the leaderboard feature with showResults false.
     */
    public boolean showLeaderboards() {
        // When feature is not enabled do not show leaderboards. When the event has finished and results have become
        // available the leaderboards are replaced by the results leaderboards.
        return getEventConfigurationModel().Configuration.Id == 1147 || getEventConfigurationModel().Configuration.FeatureLeaderboardEnabled && !showResults();
    }

    public boolean showResults() {
        // Id 1147 always shows results. Any other event needs LiveTrackingAvailableTillUtc to have
        // passed and the results feature enabled.
        return getEventConfigurationModel().Configuration.Id == 1147 || new Date().after(getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc)
                && getEventConfigurationModel().Configuration.FeatureEventResultsEnabled;
    }

    public boolean showNativeAppResults() {
        // Uses the same time and feature test as showResults without the 1147 case, and also needs
        // a non-empty EventResultsId.
        return new Date().after(getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc) && getEventConfigurationModel().Configuration.FeatureEventResultsEnabled &&
                StringUtil.isNotNullOrEmpty(getEventConfigurationModel().Configuration.EventResultsId);
    }
}

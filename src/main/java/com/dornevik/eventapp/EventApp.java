/*
 * Application class that, when the process starts, brings up crash reporting, the API clients,
 * analytics and the event configuration, then applies the language and unit defaults. Once bundled
 * assets are cached on a background thread, it registers push notifications. The static instance
 * is set first in onCreate, so other code can reach the app through getApp. It also answers the
 * training-plan, social-share and event-app callbacks: most read the event configuration from
 * ConfigManager or the stored bib claim from BibClaimManager, and a few keep in-memory flags that
 * pass state between screens. Locale changes go through setLocale, which updates resources, the
 * JVM default and the saved settings together.
 */
package com.dornevik.eventapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.activities.WorkoutActivity;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.bibclaim.BibClaimActivity;
import com.dornevik.eventapp.bibclaim.BibClaimManager;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.livetracking.LiveTrackingManager;
import com.dornevik.eventapp.livetracking.helpers.EventRacesHelper;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;
import com.dornevik.eventapp.livevideo.LiveVideoApiChecker;
import com.dornevik.eventapp.notifications.EventNotificationWrapper;
import com.dornevik.eventapp.onboarding.OnboardingActivity;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.interfaces.EventAppListener;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;
import nl.sybelix.common.util.ArrayUtil;
import nl.sybelix.common.util.LocaleUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class EventApp extends BaseApplication implements TrainingPlanConfigProvider, SocialShareConfigProvider, EventAppListener {

    private static final String LOCALE_TAG = "locale";

    /**
     * Set at the start of onCreate, so it stays null until the application object has been
     * created.
     */
    private static EventApp instance;
    private static final String PREFS_NAME = "event_app_prefs";
    private static final String PREF_APP_LEARNED_SETTINGS = "app_settings_learned";

    /**
     * Created in onCreate; logout edits its list of tracked participants and saves the result.
     */
    private LiveTrackingManager liveTrackingManager;
    /**
     * These four flags live only in memory and go back to false when the process restarts; the
     * training-plan screens set and read them through the interface methods below.
     */
    private boolean bibClaimed;
    private boolean continueToTrainingPlans;
    private boolean loginForTrainingPlans;
    private boolean continueToBibClaim;

    public static EventApp getApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any other setup so code run during onCreate, such as
        // loadDefaultSettings, can already call getApp.
        instance = this;

        String appIdentifier = "com.dornevik.eventapp";

        // Crash reporting is started first so that failures in the rest of the setup are reported.
        Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics(), new Answers())
                .appIdentifier(appIdentifier)
                .build();
        Fabric.with(fabric);

        // Initialize APIs
        EventRetrofitApiClient.init(this);
        TrainingPlanApiClient.init(this, this);

        // Touching the singleton here creates it before analytics, loadDefaultSettings and the
        // callbacks below read the event configuration from it.
        ConfigManager.getInstance();


        AnalyticsWrapper.init(this, getResources().getInteger(R.integer.config_event_id), getResources().getString(R.string.app_store_name));

        liveTrackingManager = new LiveTrackingManager();

        // Runs after ConfigManager exists, since it reads the default language, unit system and
        // temperature unit from the event configuration.
        loadDefaultSettings();

        // From here on, Timber messages at info level and above reach Crashlytics.
        Timber.plant(new CrashReportingTree());

        // Copies bundled assets into the cache on an io thread. The single null item then arrives
        // on the main thread, so the analytics event and the notification registration happen only
        // after the copy has finished.
        Observable.create(new Observable.OnSubscribe<Void>() {

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                CacheManager.writeAssetsToCache(getContext());
                subscriber.onNext(null);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        Answers.getInstance().logCustom(new CustomEvent("EventApp")
                                        .putCustomAttribute("eventId", String.valueOf(getEventId()))
                        );

                        registerForNotification(null);
                    }
                });

        // Started here and stopped again in onTerminate.
        LiveVideoApiChecker.getInstance().start();

        // Force a new config check
        ConfigManager.getInstance().configApi.forceNewCacheDownload(getContext());
    }

    // Forwards the setup call to EventNotificationWrapper.setupNotifications();
    public void registerForNotification(Locale locale) {
        // A null locale (the start) registers the app's current language: setupNotifications
        // then takes getLCID().
        new EventNotificationWrapper(this).setupNotifications(locale != null ? this.getLCIDForLocale(locale) : null);
    }

    public boolean isChineseApp() {
        return ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id == 1993;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install needs the base context that super attaches, and it has to run before
        // classes from secondary dex files are loaded.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public String getUrlHost() {
        // The host string comes from another module's resources, not from this app's R.
        return getString(nl.jalnedex.projectx.events.R.string.mmthost);
    }


    public LiveTrackingManager getLiveTrackingManager() {
        return liveTrackingManager;
    }

    @Override
    public void logout() {
        super.logout();

        FacebookWrapper.getInstance().logout();

        //remove notifications for logout user
        new EventNotificationWrapper(EventApp.this).setupNotifications();

        //remove live tracking for athlete
        int eventId = EventApp.getApp().getEventId();
        // The bib tag is read before clearTrackMe runs at the end of this method.
        String trackMe = BibClaimManager.getBibTag(EventApp.this, eventId);

        if (trackMe != null) {
            Registration toRemove = null;

            // Only the first registration whose Bibtag matches is removed. Removing it after the
            // loop rather than inside it avoids changing the list while iterating it, and the list
            // is saved only when something was removed.
            for (Registration registration : liveTrackingManager.mCurrentlyTrackingParticipants) {
                if (trackMe.equals(registration.Bibtag)) {
                    toRemove = registration;
                    break;
                }
            }

            if (toRemove != null) {
                liveTrackingManager.mCurrentlyTrackingParticipants.remove(toRemove);
                LiveTrackingSettings.saveFollowingRegistrations(EventApp.this, liveTrackingManager.mCurrentlyTrackingParticipants, getEventId());
            }
        }

        //delete Track Me
        BibClaimManager.clearTrackMe(this);
    }

    @Override
    public int getApplicationVariant() {
        return APP_VARIANT_EVENT_APP;
    }

    /**
     * Runs the full default selection once per install and, on later starts, only reapplies the
     * saved locale. A config_event_id of 0 skips everything, including that reapply.
     */
    public void loadDefaultSettings() {

        if (getResources().getInteger(R.integer.config_event_id) == 0) {
            return;
        }
        // get the shared preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        // check if the settings have been learned
        boolean hasLearnedDefaults = settings.getBoolean(PREF_APP_LEARNED_SETTINGS, false);

        // The learned flag is written before the defaults are chosen, so if anything below throws,
        // the next start takes the else branch instead of retrying.
        if (!hasLearnedDefaults) {

            // save flag, getSettings will create the preferences
            settings.edit().putBoolean(PREF_APP_LEARNED_SETTINGS, true).apply();

            // get languages strings
            String[] languageValues = getResources().getStringArray(R.array.languages_values);
            // languageValues and supportedLanguages come from the same array, and languages_lcid
            // is read as a parallel array: index i in one matches index i in the other.
            List<String> supportedLanguages = Arrays.asList(getResources().getStringArray(R.array.languages_values));
            int[] supportedLCIDs = getResources().getIntArray(R.array.languages_lcid);

            int defaultLcid = ConfigManager.getInstance().getEventConfigurationModel().Configuration.DefaultLCID;
            // map LCID 2058 to 3082
            if (defaultLcid == 2058) {
                defaultLcid = 3082;
            }

            // If the default LCID sits at index 2 of the LCID array, languageValues[2] becomes
            // languageCode; a result of -1 falls back to the first language entry.
            int configLanguageIndex = ArrayUtil.toIntegerList(supportedLCIDs).indexOf(Integer.valueOf(defaultLcid));

            String languageCode;

            // if a match is found in a LCID
            if (configLanguageIndex >= 0) {
                languageCode = languageValues[configLanguageIndex];
            } else {
                // default to the first language
                languageCode = languageValues[0];
            }

            // is localization allowed by the event configuration?
            if (ConfigManager.getInstance().getEventConfigurationModel().Configuration.AllowUserLocalization) {

                // system language
                String systemLanguage = Locale.getDefault().getLanguage();

                Log.i(LOCALE_TAG, "AllowUserLocalization = true, checking for system locale " + systemLanguage);

                // check if supported
                if (supportedLanguages.contains(systemLanguage)) {
                    Log.i(LOCALE_TAG, "Supporting locale " + systemLanguage);
                    // The system language is wrapped in a Locale directly, while the configured
                    // languageCode in the other branches goes through LocaleUtil.parseLocale.
                    this.setLocale(new Locale(systemLanguage));
                } else {
                    Log.i(LOCALE_TAG, "Not supporting locale " + systemLanguage + ", setting locale to " + languageCode);
                    Locale lang = LocaleUtil.parseLocale(languageCode);
                    this.setLocale(lang);
                }
            } else {
                Log.i(LOCALE_TAG, "AllowUserLocalization = false, setting language to default: " + languageCode);
                Locale defaultLanguage = LocaleUtil.parseLocale(languageCode);
                this.setLocale(defaultLanguage);
            }

            // tell if the speed is in metric
            EventApp.getApp().getSettings().speedUnitIsMetric(ConfigManager.getInstance().getEventConfigurationModel().Configuration.UnitSystem == 1);

            // tell the temp is in celcius
            EventApp.getApp().getSettings().tempUnitIsCelsius(ConfigManager.getInstance().getEventConfigurationModel().Configuration.TemperatureUnit == 0);

            // Always default to true now
            EventApp.getApp().getSettings().snelheidInPace(true);

        } else {
            // make sure the (possible) changed locale is loaded
            this.setLocale(getSettings().getLocale());
        }
    }

    @Override
    public void onTerminate() {
        LiveVideoApiChecker.getInstance().stop();

        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        AnalyticsWrapper.sendAppStateEvent(getString(nl.sybelix.common.R.string.analytics_app_state_memory_warning));
    }

    /**
     * Schedules MainActivity through AlarmManager 100 ms ahead and then ends the process at once
     * with System.exit(0); the alarm fires after the process is gone and launches a fresh one.
     */
    public void restart() {
        Intent intent = new Intent(this, MainActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT replaces any pending intent already held under the same fixed
        // request code, so repeated calls leave only the latest one.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    @Override
    public boolean enableSocialShares() {
        return true;
    }

    /**
     * Looks up the LCID for the given locale in the app's language arrays.
     *
     * @param currentLanguage The locale to look up.
     *
     * @return A string variable with the LCID code for the provided locale.
     */
    public String getLCIDForLocale(Locale currentLanguage) {
        // Returned unchanged for a null locale or for one not listed in languages_values.
        String LCID = "1033"; // english by default.

        Resources res = getResources();
        int[] lcids = res.getIntArray(R.array.languages_lcid);
        String[] languages  = res.getStringArray(R.array.languages_values);

        List<String> languageList = Arrays.asList(languages);

        // start with fallback LCID if currentLanguage == null.
        if (currentLanguage == null){
            return LCID;
        }

        // Matching uses Locale.toString. A locale built as new Locale("nl") gives "nl" and matches
        // an entry "nl", while one with a country gives "nl_NL" and needs that exact entry. A
        // match at index i returns lcids[i] as a string.
        int index = languageList.indexOf(currentLanguage.toString());

        // unsupported locale: keep the fallback LCID
        if (index < 0) {
            return LCID;
        }

        LCID = Integer.toString(lcids[index]);

        Log.d("LCID", "LCID = " + LCID);

        return LCID;
    }


    @Override
    public String getApiEndpoint() { return getString(R.string.api_host); }

    @Override
    public String getAppName() {
        return ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name;
    }

    @Override
    public Integer getEventId() { return ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id; }

    /**
     * Reads the parent model, not the event model that getEventId uses.
     */
    @Override
    public Integer getParentEventId() { return ConfigManager.getInstance().getParentModel().Configuration.Id; }

    @Override
    public Context getContext() { return getApplicationContext(); }

    @Override
    public Class getWorkoutActivity() {
        return WorkoutActivity.class;
    }

    @Override
    public Class getLoginActivity() {
        return OnboardingActivity.class;
    }

    @Override
    public boolean userHasPlus() {
        return true;
    }

    @Override
    public void canStartTrainingPlan(int trainingPlanId, AppCompatActivity activity, final ApiCallback<GenericModel> callback) {
        // Approves every request: IsOk is set to true and the callback runs synchronously on the
        // caller's thread, whatever the plan id or activity.
        GenericModel model = new GenericModel();
        model.IsOk = true;
        callback.onSuccess(model);
    }

    @Override
    public void setContinueToTrainingPlans(boolean continueToTrainingPlans) {
        this.continueToTrainingPlans = continueToTrainingPlans;
    }

    @Override
    public void startBibClaimForTrainingPlans(Context caller) {
        Intent i = new Intent(caller, BibClaimActivity.class);
        i.putExtra("trainingplans", "whatever");

        caller.startActivity(i);
    }

    @Override
    public void setBibClaimedForTrainingPlans(boolean bibClaimed) {
        this.bibClaimed = bibClaimed;
    }

    @Override
    public void setContinueToBibClaim(boolean continueToBibClaim) {
        this.continueToBibClaim = continueToBibClaim;
    }

    @Override
    public boolean shouldContinueToBibClaim() {
        return continueToBibClaim;
    }

    @Override
    public boolean isBibClaimedForTrainingPlans() {
        // Returns the in-memory flag set through setBibClaimedForTrainingPlans, unlike
        // isBibClaimed, which checks the stored claim.
        return bibClaimed;
    }

    @Override
    public boolean isBibClaimed() {
        return BibClaimManager.getBibClaim(this, getApp().getEventId()) != null;
    }

    @Override
    public boolean isBibClaimForTrainingPlansMandatory() {
        return ConfigManager.getInstance().getEventConfigurationModel().Configuration.RequireBibClaimForTrainingPlans;
    }

    @Override
    public int getRaceDistanceMeters() {
        // Returns -1 when there is no participant race id above 0 or no summary exists for it;
        // otherwise returns the race distance in metres.
        int raceId = BibClaimManager.getParticipantRaceId(EventApp.this, EventApp.getApp().getEventId());
        if (raceId > 0) {
            EventRacesModel.EventRaceSummary raceSummary = EventRacesHelper.getRaceSummary(raceId);
            if (raceSummary != null) {
                return raceSummary.DistanceInM;
            }
        }
        return -1;
    }

    @Override
    public long getRaceDateMsUtc() {
        int raceId = BibClaimManager.getParticipantRaceId(this, getEventId());
        if (raceId > 0) {
            EventRacesModel.EventRaceSummary util = EventRacesHelper.getRaceSummary(raceId);
            // Also returns -1 when the summary has no start time; otherwise returns the start time
            // as milliseconds since the epoch.
            if (util != null && util.StartTimeUtc != null) {
                return util.StartTimeUtc.getTime();
            }
        }
        return -1;
    }

    @Override
    public void setLoginForTrainingPlans(boolean loginForTrainingPlans) {
        this.loginForTrainingPlans = loginForTrainingPlans;
    }

    @Override
    public boolean isLoginForTrainingPlans() {
        return loginForTrainingPlans;
    }

    public boolean shouldContinueToTrainingPlans() {
        return continueToTrainingPlans;
    }

    @Override
    public boolean isEventApp() {
        return true;
    }

    @Override
    public String getRegistrationId() {
        // Passes -1 as the event argument instead of getEventId().
        return BibClaimManager.getParticipantExternalId(this, -1);
    }

    public void setLocale(Locale locale) {
        // locale must not be null, because its display language is logged first; that name is
        // rendered in the previous default locale, since Locale.setDefault runs later.
        Log.i(LOCALE_TAG, "Setting locale to " + locale.getDisplayLanguage());
        Configuration config = new Configuration();
        config.locale = locale;
        // The updated resource configuration changes which string resources later lookups return.
        // The same locale is also made the JVM default and saved in settings, so
        // loadDefaultSettings can reapply it on the next start.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        Locale.setDefault(locale);
        getSettings().setLocale(locale);
    }

    /**
     * Forwards Timber logs to Crashlytics. VERBOSE and DEBUG messages are dropped, a throwable is
     * logged as a non-fatal exception without its message, and any other message goes to the crash
     * log.
     */
    private static class CrashReportingTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return;
            }

            if (t != null) {
                Crashlytics.logException(t);
            } else {
                Crashlytics.log(message);
            }
        }
    }

}

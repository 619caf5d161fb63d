/*
 * Registers the device for push notifications with GCM and an Azure notification hub, using
 * settings from the parent event configuration. setupNotifications requires a parent configuration
 * with sender id, hub key and hub name, then installs EventNotificationHandler as receiver of
 * incoming pushes and starts RegisterInBackgroundTask. That task obtains a GCM registration id,
 * registers it with the hub under language, user and event tags, and stores it with the app
 * version code and logged-in state in default SharedPreferences. getRegistrationId reads those
 * values back to decide whether a stored registration is still valid.
 */
package com.dornevik.eventapp.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.util.MultiEventSettingsHelper;

import java.util.ArrayList;
import java.util.List;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.util.StringUtil;

public class EventNotificationWrapper {

    /**
     * Set in setupNotifications; the background task creates it itself if it is still null.
     */
    private GoogleCloudMessaging gcm;
    private static final String TAG = "NotWrapper";
    private static final String PROPERTY_REG_ID = "propery_reg_id";
    private static final String PROPERTY_APP_VERSION = "property_app_version";
    /**
     * These three keys are written together by storeRegistrationId and read by getRegistrationId.
     */
    private static final String PROPERTY_LOGGED_IN_STATE = "property_app_logged_in_state";
    private EventApp mApp;

    public EventNotificationWrapper(EventApp app) {
        mApp = app;
    }

    /**
     * Without a language code the hub tag falls back to the app's LCID.
     */
    public void setupNotifications() {
        setupNotifications(null);
    }

    public void setupNotifications(String languageCode) {

        EventConfigurationModel parentModel = ConfigManager.getInstance().getParentModel();
        EventConfigurationModel.AppConfigModel appConfig = null;

        if (parentModel != null) {
            appConfig = parentModel.Configuration;
        }

        // All three values must be non-empty; otherwise no handler is installed and nothing is
        // registered.
        if (appConfig != null && StringUtil.isNotNullOrEmpty(appConfig.AndroidMessagingSenderID) && StringUtil.isNotNullOrEmpty(appConfig.NotificationHubKey) && StringUtil.isNotNullOrEmpty(appConfig.NotificationHubName)) {
            Log.i(TAG, "Push notification configuration loaded, setting up...");

            NotificationsManager.handleNotifications(mApp, appConfig.AndroidMessagingSenderID, EventNotificationHandler.class);

            gcm = GoogleCloudMessaging.getInstance(mApp);
            getRegistrationId(mApp);

            new RegisterInBackgroundTask(languageCode).execute();
        } else {
            Log.i(TAG, "No push notification configuration available.");
        }
    }

    /**
     * Returns the stored registration id, or "" when none is stored, when the user has logged in
     * since it was stored, or when the app version code differs from the stored one.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if user has logged in. Should register again in that case.
        boolean loggedInDuringRegistration = prefs.getBoolean(PROPERTY_LOGGED_IN_STATE, false);
        // Only a change from logged out to logged in invalidates the id; logging out does not.
        if (!loggedInDuringRegistration && mApp.isLoggedIn()) {
            Log.i(TAG, "User has logged in, Should register again.");
            return "";
        }

        // Check if app was updated; if so, the registration ID is cleared.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = mApp.getVersieCode();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }


    /**
     * Runs registration off the main thread, since gcm.register and hub.register block on network
     * calls.
     */
    private class RegisterInBackgroundTask extends AsyncTask<Void, Void, Void> {
        private String languageCode;

        public RegisterInBackgroundTask(String languageCode) {
            this.languageCode = languageCode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                EventConfigurationModel.AppConfigModel appConfig;

                // Multi-event apps register with the parent's configuration, others with the
                // current event's.
                if (ConfigManager.getInstance().getParentModel().Configuration.IsMultiEventApp) {
                    appConfig = ConfigManager.getInstance().getParentModel().Configuration;
                } else {
                    appConfig = ConfigManager.getInstance().getEventConfigurationModel().Configuration;
                }

                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(mApp.getApplicationContext());
                }

                String regid = gcm.register(appConfig.AndroidMessagingSenderID);

                NotificationHub hub = new NotificationHub(appConfig.NotificationHubName, appConfig.NotificationHubKey, mApp);

                Log.i(TAG, "Push notification handle received");

                List<String> tagList = new ArrayList<>();
                // E.g. a logged-out single-event app with event id 12 and language code "en"
                // registers the tags ["lcid:en", "event:12"].
                String languageTag = String.format("lcid:%s", languageCode != null ? languageCode : mApp.getLCID());
                tagList.add(languageTag);

                if (mApp.isLoggedIn()) {
                    // Lowercasing keeps the tag the same whatever case getUserGuid returns.
                    String userTag = String.format("user:%s", mApp.getUserGuid().toLowerCase());
                    tagList.add(userTag);
                }

                if (ConfigManager.getInstance().getParentModel().Configuration.IsMultiEventApp) {

                    String multieventTag = String.format("event:%s", ConfigManager.getInstance().getParentModel().Configuration.Id);
                    tagList.add(multieventTag);

                    // Besides the parent event, each visited event gets its own event: tag; a null
                    // or empty list adds none.
                    List<Integer> alreadyVisitedEventsList = MultiEventSettingsHelper.getVisitedEventIdsFromSettings(mApp.getContext());

                    if (alreadyVisitedEventsList != null && alreadyVisitedEventsList.size() != 0) {
                        for (Integer i : alreadyVisitedEventsList) {
                            String visitedEventTag = String.format("event:%s", i);
                            tagList.add(visitedEventTag);
                        }
                    }

                } else {
                    tagList.add("event:" + mApp.getEventId());
                }


                Registration registration = hub.register(regid, tagList.toArray(new String[0]));

                Log.i(TAG, "Push notification handle registered: " + (registration == null ? "not ok" : "ok"));

                // A null result from hub.register counts as failure for analytics, yet the id is
                // still stored below.
                AnalyticsWrapper.sendNotificationEvent((registration != null ? "notification_setup_completed" : "notification_setup_failed"));

                // Saving the logged-in state lets getRegistrationId detect a later login.
                storeRegistrationId(regid, mApp.isLoggedIn());
            } catch (Exception ex) {
                // Every exception ends here; it is logged and reported as a failed setup.
                if (ex != null && ex.getMessage() != null) {
                    Log.e(TAG, ex.getMessage() + ": \n");
                    ex.printStackTrace();
                } else {
                    Log.e(TAG, "Push notification registration failed", ex);
                }
                AnalyticsWrapper.sendNotificationEvent("notification_setup_failed");
            }

            return null;
        }

        /**
         * Stores the registration ID, the app versionCode and the logged-in state
         * in the application's {@code SharedPreferences}.
         *
         * @param regid The registration ID
         * @param isLoggedIn Whether the user was logged in during registration
         */
        private void storeRegistrationId(String regid, boolean isLoggedIn) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
            int appVersion = mApp.getVersieCode();
            Log.i(TAG, "Saving regId on app version " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, regid);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            editor.putBoolean(PROPERTY_LOGGED_IN_STATE, isLoggedIn);
            // commit writes synchronously; this runs from doInBackground, off the main thread.
            editor.commit();
        }
    }
}

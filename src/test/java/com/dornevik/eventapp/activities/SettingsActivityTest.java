/*
 * Drives the settings screen the way a user would, through Robolectric: each test opens
 * MainActivity, selects the Settings menu item and builds SettingsActivity from the intent that
 * main started. The tap helper finds a preference's row in the root adapter and clicks it. The
 * choose helper builds on tap by picking an entry in the list dialog the tap opened, and both idle
 * the main looper so that posted work runs before any assertion. Results are checked in the
 * default shared preferences via pref, in the app's settings object and in the intents the
 * activities start. Tests that need a user, a bib claim, a locale or a bonded device set it up
 * before opening the screen.
 */
package com.dornevik.eventapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.bibclaim.BibClaimManager;
import com.dornevik.eventapp.livetracking.models.BibClaim;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;
import com.dornevik.eventapp.livetracking.settings.StringableRegistration;
import com.dornevik.eventapp.onboarding.OnboardingActivity;
import nl.jalnedex.core.ui.Navigation;
import com.google.gson.Gson;
import com.microsoft.windowsazure.messaging.NotificationHub;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.projectx.events.R;

public class SettingsActivityTest extends AppTestBase {

    /**
     * Goes through the real menu path rather than starting SettingsActivity directly, so the test
     * also checks that the Settings item targets that class; setup() then runs create, start and
     * resume.
     */
    private static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        main.MenuItemSelected(Navigation.MenuItems.Settings);
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call would
        // return the next intent or null.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Building from main's own intent keeps any extras the menu handler put on it.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** Taps the preference's row in the list, as a user would. */
    private static void tap(PreferenceActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        // The root adapter flattens categories and preferences into the rows the ListView shows,
        // so a preference's position in it is the row index to click.
        ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity: the adapter holds the same Preference objects that
            // findPreference returns.
            if (adapter.getItem(i) == preference) {
                // performItemClick goes through the list's item-click handling, so the
                // preference's click and change listeners run as they would on a real tap.
                settings.getListView().performItemClick(null, i, adapter.getItemId(i));
                // Dialogs and handlers posted by the click only run once the paused main looper is
                // idled.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key with no visible row fails the test here instead of the tap silently doing nothing.
        throw new AssertionError("No row for " + key);
    }

    /** Taps the list preference and picks the entry of the given value in its dialog. */
    private static void choose(PreferenceActivity settings, String key, String value) {
        tap(settings, key);
        ListPreference preference = (ListPreference) settings.findPreference(key);
        // findIndexOfValue returns -1 when the value is not among the entry values, and the
        // assertion turns that into a readable failure.
        int index = preference.findIndexOfValue(value);
        assertTrue(key + " offers " + value, index >= 0);
        // The dialog lists its items in entry-value order, so the value's index is the item to
        // click; this relies on tap having just opened that list dialog.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads straight from the store that ListPreference writes to, so a value refused by a change
     * listener reads back as the old one; null means the key was never set.
     */
    private static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(EventApp.getApp()).getString(key, null);
    }

    /** Temperature unit and language picked in settings: after the restart the home screen shows both. */
    @Test
    public void unitsAndLanguageShowOnHomeAfterRestart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<SettingsActivity> controller = openSettings(main);
        SettingsActivity settings = controller.get();

        // Each choice is stored before the next one is made; the speed unit's summary is checked
        // straight away to show that its handler updates it.
        choose(settings, "tempUnit", "fahrenheit");
        choose(settings, "speedUnit", "imperial");
        assertEquals(settings.getString(nl.sybelix.common.R.string.miles), settings.findPreference("speedUnit").getSummary());
        choose(settings, "settingsLocale", "nl");

        // The first activity started after the three choices must be AppRestartActivity.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppRestartActivity.class.getName(), restart.getComponent().getClassName());
        // Settings is paused and stopped, as happens when the restart activity takes the screen,
        // before that activity runs.
        controller.pause().stop();
        Activity restarter = Robolectric.buildActivity(AppRestartActivity.class, restart).setup().get();
        Intent home = shadowOf(restarter).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The restarter forwards to MainActivity and finishes itself, leaving only the new home
        // screen.
        assertTrue(restarter.isFinishing());

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // The temperature text is filled later than setup, so the test polls until it is non-empty
        // before checking the Fahrenheit suffix.
        waitFor(() -> ((TextView) restarted.findViewById(R.id.weather_temperature)).getText().length() > 0);
        assertTrue(((TextView) restarted.findViewById(R.id.weather_temperature)).getText().toString().endsWith("\u00B0F"));
        // The restarted activity's resources carry the chosen language, and the settings object
        // reports the same locale and a non-metric speed unit.
        assertEquals("nl", restarted.getResources().getConfiguration().locale.getLanguage());
        assertEquals(new Locale("nl"), EventApp.getApp().getSettings().getLocale());
        assertFalse(EventApp.getApp().getSettings().speedUnitIsMetric());
    }

    /** Logout clears the user, registers push without the user, unfollows the own bib and opens onboarding. */
    @Test
    public void logoutClearsTheUserAndOpensOnboarding() throws Exception {
        EventApp app = EventApp.getApp();
        // A logged-in user with a bib claim for the current event who follows two registrations:
        // their own (P10001, bib 11) and another runner's (P10002).
        app.setUserGuid("6f1c2a7e-0d1b-4c55-9a8e-100100100001");
        app.setUserName("runner");
        int eventId = app.getEventId();
        BibClaimManager.saveBibClaim(app, new BibClaim(eventId, new LocalDate(1973, 2, 19), "P10001", 101, "11"));
        Gson gson = new Gson();
        // Registrations are built from JSON holding only event id, external id and bib tag; both
        // go into the in-memory tracking list, which is then saved as the event's followed set.
        app.getLiveTrackingManager().mCurrentlyTrackingParticipants.add(gson.fromJson("{\"EventId\":" + eventId + ",\"ExternalId\":\"P10001\",\"Bibtag\":\"11\"}", Registration.class));
        app.getLiveTrackingManager().mCurrentlyTrackingParticipants.add(gson.fromJson("{\"EventId\":" + eventId + ",\"ExternalId\":\"P10002\",\"Bibtag\":\"48\"}", Registration.class));
        LiveTrackingSettings.saveFollowingRegistrations(app, app.getLiveTrackingManager().mCurrentlyTrackingParticipants, eventId);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = openSettings(main).get();
        // The name row's summary ends with the user name, showing that the screen read the login
        // before logout.
        assertTrue(settings.findPreference("User_Name").getSummary().toString().endsWith("runner"));
        tap(settings, settings.getString(R.string.settings_info_logout_key));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(app.isLoggedIn());
        assertNull(app.getUserName());
        // After logout the own claim is gone and only the other runner is still followed: P10001
        // matches the claimed external id and is dropped, while P10002 stays.
        assertNull(BibClaimManager.getBibTag(app, eventId));
        List<StringableRegistration> following = LiveTrackingSettings.getFollowingRegistrations(eventId);
        assertEquals(1, following.size());
        assertEquals("P10002", following.get(0).externalId);
        Intent onboarding = shadowOf(settings).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        // Together the two flags clear the existing task, so onboarding starts with nothing behind
        // it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, onboarding.getFlags());
        // The result code lets the activity that opened settings react to the logout.
        assertEquals(SettingsActivity.RESULT_LOGOUT, shadowOf(settings).getResultCode());
        // The push registration is redone asynchronously; once it is stored, none of its tags may
        // start with user:.
        waitFor(() -> NotificationHub.getStoredRegistration(app) != null);
        assertFalse(NotificationHub.getStoredRegistration(app).getTags().toString(),
                NotificationHub.getStoredRegistration(app).getTags().toString().contains("user:"));
    }

    /** The handlers' own rules: summaries, refusals, warnings, and each setting reaching its reader. */
    @Test
    public void preferenceHandlersKeepTheirRules() throws Exception {
        // A bonded device must exist before the screen opens, so that the Bluetooth sensor list
        // has an entry to pick.
        BluetoothDevice belt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(belt));
        EventApp app = EventApp.getApp();
        // The locale is set to Dutch before opening, since the coach voice rules checked below
        // depend on the language.
        app.getSettings().setLocale(new Locale("nl"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = openSettings(main).get();

        assertEquals(settings.getString(R.string.settings_not_logged_in_short), settings.findPreference("User_Name").getSummary());
        assertEquals(app.getVersie(), settings.findPreference(settings.getString(R.string.settings_info_copyright_key)).getSummary());

        choose(settings, "tempUnit", "fahrenheit");
        assertEquals(settings.getString(nl.sybelix.common.R.string.fahrenheit), settings.findPreference("tempUnit").getSummary());
        assertFalse(app.getSettings().tempUnitIsCelsius());

        // In Dutch the paid coach voice is refused without plus; another voice is kept.
        ((CheckBoxPreference) settings.findPreference("enableAudioCoaching")).setChecked(true);
        // Picking joost first gives a kept value; dolf is then refused by the change listener, so
        // the stored value stays joost.
        choose(settings, "audioCoachingActor", "joost");
        choose(settings, "audioCoachingActor", "dolf");
        assertEquals("joost", pref("audioCoachingActor"));
        // Tile coaching needs plus.
        tap(settings, "enableAudioCoachHardloopspel");
        // The tap would check the box, but the handler refuses it without plus and it stays
        // unchecked.
        assertFalse(((CheckBoxPreference) settings.findPreference("enableAudioCoachHardloopspel")).isChecked());

        // "high_beta" warns but is kept.
        choose(settings, "errorCorrectionLevel", "high_beta");
        // The warning is read from the latest dialog, the one shown after the choice, while the
        // value is stored anyway.
        assertEquals(settings.getString(R.string.settings_beta_warning),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("high_beta", pref("errorCorrectionLevel"));

        // Sensor type and device land where the sensor code reads them.
        choose(settings, settings.getString(R.string.sensor_type_key), "bluetooth");
        // The device is picked while the type is plain Bluetooth, and the chosen address is what
        // the app settings then report.
        choose(settings, settings.getString(R.string.bluetooth_sensor_key), "00:11:22:33:44:55");
        assertEquals("00:11:22:33:44:55", app.getSettings().getBluetoothSensorAddress());
        choose(settings, settings.getString(R.string.sensor_type_key), "bluetooth_smart");
        assertEquals("bluetooth_smart", app.getSettings().getSensorType());
        // After the switch to the smart sensor type, the device list holds exactly one entry.
        assertEquals(1, ((ListPreference) settings.findPreference(settings.getString(R.string.bluetooth_sensor_key))).getEntries().length);

        // Rate the app and the sensor info open their pages.
        shadowOf(settings).clearNextStartedActivities();
        // Earlier choices may have queued intents, so the queue was cleared first and each tap's
        // page intent is the next one taken.
        tap(settings, settings.getString(R.string.settings_info_review_key));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, settings.getString(R.string.sensor_info_key));
        // The query is stripped so that only the page itself is compared, not the parameters added
        // to it.
        assertEquals("http://127.0.0.1:8732/go/i/hartslagmeter", shadowOf(settings).getNextStartedActivity().getData().buildUpon().clearQuery().build().toString());

        // Notifications off stops the push handling.
        tap(settings, settings.getString(R.string.settings_general_notifications_key));
        // Turning notifications off leaves the box unchecked and the notifications preference file
        // empty.
        assertFalse(((CheckBoxPreference) settings.findPreference(settings.getString(R.string.settings_general_notifications_key))).isChecked());
        assertTrue(app.getSharedPreferences("notifications_standin", 0).getAll().isEmpty());
    }
}

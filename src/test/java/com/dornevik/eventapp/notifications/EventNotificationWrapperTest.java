/*
 * Checks which tags the hub registration carries at each point that registers again: app start, a
 * later start after login, logout from settings, the notifications switch, and a language change.
 * tags() reads the stored Registration. clearHub() wipes the preferences that hold it, so a later
 * wait on tags() != null sees a new registration and not the old one. Screens are driven as a user
 * would use them: the login form, Settings opened from MainActivity's menu, and preference rows
 * clicked through the list adapter.
 */
package com.dornevik.eventapp.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.activities.SettingsActivity;
import com.dornevik.eventapp.onboarding.OnboardingActivity;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;

/**
 * Push registration: at the start through GCM and the hub with the language, user and event tags,
 * and again on logout, on the settings switch and on a language change.
 */
public class EventNotificationWrapperTest extends AppTestBase {

    private static List<String> tags() {
        Registration registration = NotificationHub.getStoredRegistration(EventApp.getApp());
        // Null until the first registration is stored, so every wait tests for null before reading
        // the list.
        return registration == null ? null : registration.getTags();
    }

    /** Forgets the hub's stored registration, so the next one can be waited for. */
    private static void clearHub() {
        // commit() clears the file synchronously, before the next registration is started.
        EventApp.getApp().getSharedPreferences("notificationhub_standin", 0).edit().clear().commit();
    }

    private static void logIn() throws Exception {
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ((EditText) onboarding.findViewById(R.id.onboarding_login_email)).setText("runner");
        ((EditText) onboarding.findViewById(R.id.onboarding_login_password)).setText("secret");
        onboarding.findViewById(R.id.onboarding_login_button).performClick();
        waitFor(() -> EventApp.getApp().isLoggedIn());
    }

    private static SettingsActivity openSettings(MainActivity main) {
        // The menu handler only starts SettingsActivity; the started intent is captured and built,
        // so the same extras reach the settings screen.
        main.MenuItemSelected(Navigation.MenuItems.Settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Taps the preference's row, as a user would. */
    private static void tap(PreferenceActivity settings, String key) {
        // The row is matched by identity against the Preference object, then clicked through the
        // list view so the preference's own click handling runs: a switch toggles, a list opens
        // its dialog. A key with no row in the root adapter fails the test with that key.
        Preference preference = settings.findPreference(key);
        ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                settings.getListView().performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No row for " + key);
    }

    @Test
    public void startRegistersLanguageAndEventTagsAndAfterLoginTheUserTag() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> tags() != null);
        // The order is fixed: language tag first, event tag last.
        assertEquals(Arrays.asList("lcid:1033", "event:1001"), tags());
        // Kept so that the later registration can be checked against the same push handle.
        String handle = NotificationHub.getStoredRegistration(EventApp.getApp()).getPNSHandle();

        logIn();
        // The next start registers again; EventApp.onCreate runs this step at every start.
        EventApp.getApp().registerForNotification(null);
        // The user tag uses the lower-cased user guid and is placed between the language and event
        // tags.
        String userTag = "user:" + EventApp.getApp().getUserGuid().toLowerCase();
        waitFor(() -> tags().contains(userTag));
        assertEquals(Arrays.asList("lcid:1033", userTag, "event:1001"), tags());
        assertEquals("one device, one GCM id", handle, NotificationHub.getStoredRegistration(EventApp.getApp()).getPNSHandle());
    }

    @Test
    public void logoutRegistersWithoutTheUserTag() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        logIn();
        EventApp.getApp().registerForNotification(null);
        // Waiting for three tags makes sure the user-tag registration has finished before logout
        // removes it again.
        waitFor(() -> tags() != null && tags().size() == 3);

        SettingsActivity settings = openSettings(main);
        tap(settings, settings.getString(R.string.settings_info_logout_key));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EventApp.getApp().isLoggedIn());
        waitFor(() -> tags().size() == 2);
        assertEquals(Arrays.asList("lcid:1033", "event:1001"), tags());
    }

    @Test
    public void notificationsSwitchedOffDropPushesAndOnRegistersAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> tags() != null);
        SettingsActivity settings = openSettings(main);
        String key = settings.getString(R.string.settings_general_notifications_key);

        tap(settings, key);
        EventNotificationHandlerTest.push(EventNotificationHandlerTest.payload("Parking P2 is full"));
        // All dialogs shown so far are checked, since the latest one could be an older dialog and
        // not a result of this push.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(
                d -> EventNotificationHandlerTest.texts(d.getWindow().getDecorView()).contains("Parking P2 is full")));

        // Switched on again: the handler is registered anew and the push reaches the screen.
        clearHub();
        tap(settings, key);
        waitFor(() -> tags() != null);
        assertEquals(Arrays.asList("lcid:1033", "event:1001"), tags());
        EventNotificationHandlerTest.push(EventNotificationHandlerTest.payload("Parking P3 is open"));
        assertTrue(EventNotificationHandlerTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Parking P3 is open"));
    }

    @Test
    public void languageChangeRegistersItsLcidAndTheNextStartKeepsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> tags() != null);
        SettingsActivity settings = openSettings(main);
        ListPreference language = (ListPreference) settings.findPreference("settingsLocale");
        tap(settings, "settingsLocale");
        // The item index comes from the preference's own value list, so the test does not rely on
        // the order of its entries.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(language.findIndexOfValue("nl"));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> tags().contains("lcid:1043"));

        // The change restarts the app, and the start registers for the language now chosen.
        clearHub();
        EventApp.getApp().registerForNotification(null);
        waitFor(() -> tags() != null);
        assertEquals(Arrays.asList("lcid:1043", "event:1001"), tags());
    }
}

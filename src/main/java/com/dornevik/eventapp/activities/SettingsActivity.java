/*
 * Builds the app's settings screen on the deprecated framework preference API. onCreate loads one
 * of two XML preference hierarchies, chosen by a config feature flag, and rereads the app
 * settings. refreshInstellingen then looks up each known key and, where that preference exists,
 * sets its summary or entries and attaches click or change listeners. These listeners write to the
 * app's settings object, toggle notifications, preview audio coaches, list Bluetooth sensors,
 * switch locale and restart, or log out. Nested screens open as dialogs and get a toolbar from
 * setUpNestedScreen, and settings are invalidated and reread again in onStop.
 */
package com.dornevik.eventapp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.UrlFactory;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.notifications.EventNotificationWrapper;
import com.dornevik.eventapp.onboarding.OnboardingActivity;
import com.dornevik.eventapp.ui.AppRater;
import com.dornevik.eventapp.ui.MmtDialogHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.activity.TijdBackupManager;
import nl.jalnedex.core.bluetooth.BluetoothDeviceUtils;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.activities.AppCompatPreferenceActivity;
import nl.sybelix.common.util.LocaleUtil;

/**
 * Builds on AppCompatPreferenceActivity so the preference screen has a support action bar, which
 * onCreate uses for the Up arrow.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    private static final String TAG = SettingsActivity.class.getName();

    /**
     * Set as the activity result when the user confirms logout, so a caller that started this
     * screen for a result can tell a logout apart from a normal return.
     */
    public static final int RESULT_LOGOUT = 55;
    public static final int REQUEST_SETTINGS = 2;
    private static final int REQUEST_PLUS = 1;
    private EventApp mApp;
    /**
     * The three list preferences are kept in fields because setSpeedOrPaceText updates them again
     * from inside a change listener. speedUnitPreference and pacePreference must both be non-null
     * before that method runs, while splitPreference may be null.
     */
    private ListPreference speedUnitPreference;
    private ListPreference pacePreference;
    private ListPreference splitPreference;

    @Override
    protected void onStop() {
        super.onStop();
        mApp.getSettings().invalidateSettings();
        mApp.getSettings().ensureReadSettings();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_settings));
        mApp = (EventApp)this.getApplication();
        // The feature flag picks the hierarchy, so a given key may be missing from the loaded
        // screen. This is why most lookups in refreshInstellingen are null-checked before use.
        if(ConfigManager.getInstance().featureHasActivityEnabled()) {
            addPreferencesFromResource(nl.jalnedex.projectx.events.R.xml.preferences);
        } else {
            addPreferencesFromResource(nl.jalnedex.projectx.events.R.xml.preferencesnoactivity);
        }

        // The settings are reread before refreshInstellingen, because that method reads
        // speedUnitIsMetric, tempUnitIsCelsius and the plus-account flag to build the initial
        // summaries.
        mApp.getSettings().invalidateSettings();
        mApp.getSettings().ensureReadSettings();

        // The Up arrow is handled in onOptionsItemSelected by treating it as Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshInstellingen();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Super is called first so the framework shows the nested screen's dialog. Only after that
        // can setUpNestedScreen fetch the dialog with getDialog and add a toolbar to it.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference instanceof PreferenceScreen) {
            setUpNestedScreen((PreferenceScreen)preference);
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public void setUpNestedScreen(PreferenceScreen preferenceScreen) {
        // A nested PreferenceScreen is shown in its own Dialog, which has no toolbar. This method
        // inflates shared_toolbar into that dialog with the screen's title and a back arrow that
        // dismisses it.
        final Dialog dialog = preferenceScreen.getDialog();

        Toolbar bar;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            LinearLayout root;
            // Tries the list's parent, then its grandparent, then its great-grandparent, and takes
            // the first one that is a LinearLayout. If none of the three is, the method returns
            // and the dialog keeps no toolbar.
            if (dialog.findViewById(android.R.id.list).getParent() instanceof LinearLayout) {
                root = (LinearLayout) dialog.findViewById(android.R.id.list).getParent();
            } else if (dialog.findViewById(android.R.id.list).getParent().getParent() instanceof LinearLayout) {
                root = (LinearLayout)dialog.findViewById(android.R.id.list).getParent().getParent();
            } else if (dialog.findViewById(android.R.id.list).getParent().getParent().getParent() instanceof LinearLayout) {
                root = (LinearLayout)dialog.findViewById(android.R.id.list).getParent().getParent().getParent();
            }
            else {
                return;
            }
            // attachToRoot is false, so the toolbar gets layout params from root but is not added
            // yet. The explicit addView at index 0 then places it above the list.
            bar = (Toolbar)LayoutInflater.from(this).inflate(nl.jalnedex.projectx.events.R.layout.shared_toolbar, root, false);
            root.addView(bar, 0); // insert at top
        } else {
            ViewGroup root = (ViewGroup)dialog.findViewById(android.R.id.content);
            ListView content = (ListView)root.getChildAt(0);

            // The content root is emptied, then the list is added back before the toolbar. The
            // toolbar therefore becomes the last child and is drawn over the top padding strip of
            // the list.
            root.removeAllViews();

            bar = (Toolbar)LayoutInflater.from(this).inflate(nl.jalnedex.projectx.events.R.layout.shared_toolbar, root, false);

            int height;
            TypedValue tv = new TypedValue();
            // Resolves the theme's action bar size and converts it to pixels. For example, a 56dp
            // value at density 2.0 becomes 112px, which is then used as the list's top padding.
            if (getTheme().resolveAttribute(nl.jalnedex.core.R.attr.actionBarSize, tv, true)){
                height = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            } else{
                height = bar.getHeight();
            }

            content.setPadding(0, height, 0, 0);

            root.addView(content);
            root.addView(bar);
        }

        bar.setTitle(preferenceScreen.getTitle());
        bar.setNavigationIcon(nl.jalnedex.projectx.events.R.drawable.ic_arrow_back_black_24px);
        // The back arrow only dismisses the dialog, which returns the user to the parent
        // preference screen.
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dialog.dismiss();}
        });
    }

    private void startLoginActivity(){
        Intent intent = new Intent(this, OnboardingActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so after
        // logout the onboarding screen is the only one left and Back cannot reach signed-in
        // screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // Only the Up item is consumed. Any other item returns false, so other handlers can still
        // process it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            consumed = true;
        }
        return consumed;
    }

    /**
     * Each block is independent and only runs when its preference exists in the loaded hierarchy.
     * Summaries set here reflect state at creation time, because this method is called only from
     * onCreate.
     */
    private void refreshInstellingen(){
        Log.i("PREFERENCES", 	"Configuring...");
        final CheckBoxPreference notifPref = (CheckBoxPreference) findPreference(getString(nl.jalnedex.projectx.events.R.string.settings_general_notifications_key));
        if(notifPref != null) {
            // The listener gets the new Boolean before the checkbox stores it. Turning the
            // checkbox off stops notification handling, turning it on sets notifications up again,
            // and returning true lets the new value be saved.
            notifPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!((Boolean) newValue)) {
                        Log.d("PREFERENCES", "Disabling notifications");
                        NotificationsManager.stopHandlingNotifications(SettingsActivity.this);
                    } else {
                        new EventNotificationWrapper(mApp).setupNotifications();
                    }
                    return true;
                }
            });
        }
        if(findPreference(getString(nl.jalnedex.projectx.events.R.string.settings_info_copyright_key)) != null) {
            Log.i("PREFERENCES",	"Setting copyright info.");
            findPreference(getString(nl.jalnedex.projectx.events.R.string.settings_info_copyright_key));
            findPreference(getString(nl.jalnedex.projectx.events.R.string.settings_info_copyright_key)).setSummary(mApp.getVersie());
        }
        if(findPreference("User_Name") != null) {
            // Tapping the entry shows a message box with the user name, or the not-logged-in text
            // when no user is logged in. The summary below is set once and is not refreshed if the
            // login state changes while this screen is open.
            findPreference("User_Name").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String mldAccountInfo = getString(nl.jalnedex.projectx.events.R.string.settings_not_logged_in);
                    if (mApp.isLoggedIn()) {
                        mldAccountInfo = getString(nl.jalnedex.projectx.events.R.string.settings_user_name_your_user_name_is) + " " + mApp.getUserName() + ".";
                    }
                    MmtDialogHelpers.showMessagebox(SettingsActivity.this, getString(R.string.info), mldAccountInfo);
                    return false;
                }
            });
            findPreference("User_Name").setSummary(mApp.isLoggedIn() ?
                    getString(nl.jalnedex.projectx.events.R.string.settings_logged_in_as) + " " + mApp.getUserName()
                    : getString(nl.jalnedex.projectx.events.R.string.settings_not_logged_in_short));
        }
        final CheckBoxPreference tegelcoachingPreference = (CheckBoxPreference) findPreference("enableAudioCoachHardloopspel");
        if(tegelcoachingPreference != null) {
            // CheckBoxPreference toggles itself before calling the click listener, so isChecked()
            // already holds the new state. When a plus user turns coaching on, it is unchecked
            // again and a data-cost warning is shown, and only confirming re-checks it. For
            // non-plus users it is always forced off and an analytics event is sent. A plus user
            // turning it off passes through untouched.
            tegelcoachingPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if(mApp.getSettings().getHasPlusAccountSetting() && tegelcoachingPreference.isChecked()) {
                        tegelcoachingPreference.setChecked(false);
                        DialogHelpers.showConfirmMessagebox(SettingsActivity.this, getString(nl.jalnedex.projectx.events.R.string.settings_data_connection_costs_warning_title), getString(nl.jalnedex.projectx.events.R.string.settings_data_connection_costs_warning_message),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        tegelcoachingPreference.setChecked(true);
                                        dialog.dismiss();
                                    }
                                });
                    } else if (!mApp.getSettings().getHasPlusAccountSetting()) {
                        tegelcoachingPreference.setChecked(false);
                        AnalyticsWrapper.sendButtonPressEvent("main_settings_tegelcoaching_plus_info");
                    }
                    return false;
                }
            });
        }

        pacePreference = (ListPreference) findPreference("generalSpeedUnit");
        splitPreference = (ListPreference) findPreference("audioCoachingInterval");
        speedUnitPreference = (ListPreference) findPreference("speedUnit");
        // Both preferences must be present because setSpeedOrPaceText dereferences them without
        // checks. The split list is optional and null-checked both here and in that method.
        if (speedUnitPreference != null && pacePreference != null){
            final boolean isMetric = mApp.getSettings().speedUnitIsMetric();

            // These preferences should override the default values from the resources!
            if(splitPreference != null) {
                splitPreference.setEntries(isMetric ? nl.jalnedex.projectx.events.R.array.audiocoaching_interval_names_metric : nl.jalnedex.projectx.events.R.array.audiocoaching_interval_names_imperial);
                splitPreference.setEntryValues(isMetric ? nl.jalnedex.projectx.events.R.array.audiocoaching_interval_keys_metric : nl.jalnedex.projectx.events.R.array.audiocoaching_interval_keys_imperial);
            }

            setSpeedOrPaceText();

            speedUnitPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only the exact value "metric" counts as metric, and any other value is
                    // treated as imperial. The settings are updated before setSpeedOrPaceText
                    // runs, because that method reads the unit back from the settings; otherwise
                    // it would still see the old unit.
                    final boolean isMetric = newValue.toString().equals("metric");
                    EventApp.getApp().getSettings().speedUnitIsMetric(isMetric);
                    setSpeedOrPaceText();
                    return true;
                }

            });
        }
        final ListPreference temperatureUnitPreference = (ListPreference) findPreference("tempUnit");
        if(temperatureUnitPreference != null){
            final boolean isCelsius = mApp.getSettings().tempUnitIsCelsius();

            // The initial summary comes from the stored setting.
            temperatureUnitPreference.setSummary(isCelsius?getString(R.string.celsius):getString(R.string.fahrenheit));

            temperatureUnitPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only the exact value "celsius" selects Celsius, and anything else shows and
                    // stores Fahrenheit. The summary is taken from newValue because the preference
                    // has not stored the new value yet.
                    final boolean isCelsius = newValue.toString().equals("celsius");
                    temperatureUnitPreference.setSummary(isCelsius?getString(R.string.celsius):getString(R.string.fahrenheit));
                    mApp.getSettings().tempUnitIsCelsius(isCelsius);
                    return true;
                }

            });
        }
        final ListPreference audiocoachingPreference = (ListPreference) findPreference("audioCoachingActor");
        if(audiocoachingPreference != null){
            // Make sure the correct values of the right language are shown:
            if(mApp.getLocale().equals(new Locale("en"))) {	// If English:
                audiocoachingPreference.setEntries(getResources().getStringArray(nl.jalnedex.projectx.events.R.array.audiocoaching_actor_entries_en));
                audiocoachingPreference.setEntryValues(getResources().getStringArray(nl.jalnedex.projectx.events.R.array.audiocoaching_actor_entryvalues_en));
            } else if(mApp.getLocale().equals(new Locale("nl"))) { // If Dutch:
                audiocoachingPreference.setEntries(getResources().getStringArray(nl.jalnedex.projectx.events.R.array.audiocoaching_actor_entries_nl));
                audiocoachingPreference.setEntryValues(getResources().getStringArray(nl.jalnedex.projectx.events.R.array.audiocoaching_actor_entryvalues_nl));
            } else { // Default to English:
                audiocoachingPreference.setEntries(getResources().getStringArray(nl.jalnedex.projectx.events.R.array.audiocoaching_actor_entries_en));
                audiocoachingPreference.setEntryValues(getResources().getStringArray(nl.jalnedex.projectx.events.R.array.audiocoaching_actor_entryvalues_en));
            }

            audiocoachingPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Choosing "dolf" plays that coach's introduction first. For a non-plus user
                    // it then logs an analytics event and returns false, so the selection is not
                    // saved. "carrie" plays its introduction and is saved, and any other value is
                    // saved silently.
                    if( "dolf".equals(newValue)) {
                        mApp.getAudioCoach().introductie("dolf");
                        if (!mApp.getSettings().getHasPlusAccountSetting()) {
                            AnalyticsWrapper.sendButtonPressEvent("main_settings_dolfjansen_plus_info");
                            return false;
                        }
                    } else if("carrie".equals(newValue)) {
                        mApp.getAudioCoach().introductie("carrie");
                    }
                    return true;
                }

            });
        }
        Preference backupPreference = findPreference(getString(nl.jalnedex.projectx.events.R.string.settings_info_restore_backup_key));
        if(backupPreference != null) {
            // hasBackup is checked again on every click, so the dialog choice follows the current
            // state. The title and summary below, however, are computed only once, when the screen
            // is built.
            final TijdBackupManager backupManager = new TijdBackupManager(mApp);
            backupPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    //BACKUP OPSLAAN!
                    if (backupManager.hasBackup()) {
                        MmtDialogHelpers.showBackupOpslaanMelding(mApp, SettingsActivity.this, null);
                    } else {
                        MmtDialogHelpers.showMessagebox(SettingsActivity.this, getString(R.string.info), getString(nl.jalnedex.projectx.events.R.string.settings_no_backup_to_save_dialog_message));
                    }

                    return false;
                }
            });

            // Summary selection: with no backup it shows "no backup saved". With a backup, a plus
            // user sees the manage text and anyone else sees the save-last-backup text.
            String backupInfo = getString(nl.jalnedex.projectx.events.R.string.settings_no_backup_saved);

            if (backupManager.hasBackup()) {

                if (mApp.getSettings().getHasPlusAccountSetting()) {
                    backupInfo = getString(nl.jalnedex.projectx.events.R.string.settings_manage_backups);
                } else {
                    backupInfo = getString(nl.jalnedex.projectx.events.R.string.settings_save_last_backup);
                }

            }

            backupPreference.setTitle(backupManager.hasBackup() ? getString(nl.jalnedex.projectx.events.R.string.settings_save_local_backup) : getString(nl.jalnedex.projectx.events.R.string.settings_local_backups));
            backupPreference.setSummary(backupInfo);
        }
        
        if(findPreference(getString(nl.jalnedex.projectx.events.R.string.settings_info_logout_key)) != null) {
            // Tapping logout only opens the confirmation dialog. The actual logout happens in its
            // positive button.
            findPreference(getString(nl.jalnedex.projectx.events.R.string.settings_info_logout_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showLogOutConfirmationDialog();
                    return false;
                }

            });
        }

        if(findPreference(getString(nl.jalnedex.projectx.events.R.string.settings_info_review_key)) != null) {
            findPreference(getString(nl.jalnedex.projectx.events.R.string.settings_info_review_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AnalyticsWrapper.sendButtonPressEvent("shared_rating_show");
                    // Opens the store listing for this app's own package name and records an
                    // analytics event first.
                    AppRater.showMarketLink(SettingsActivity.this, mApp.getPackageName());
                    return false;
                }
            });
        }

        if(findPreference(getString(nl.jalnedex.projectx.events.R.string.sensor_info_key)) != null) {
            findPreference(getString(nl.jalnedex.projectx.events.R.string.sensor_info_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the external viewer on the URL that UrlFactory builds for the app.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlFactory.showInfoHartslagmeter(mApp)));
                    startActivity(browserIntent);
                    return false;
                }
            });
        }

        if(findPreference("errorCorrectionLevel")!=null){
            findPreference("errorCorrectionLevel").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Only the "high_beta" choice triggers a warning dialog. Every value,
                    // including that one, is accepted because the listener returns true.
                    if(o.toString().equals("high_beta")){
                        Log.i("MainInstelnFragmBase",  "Preference changed: " + o.toString());
                        MmtDialogHelpers.showMessagebox(SettingsActivity.this, getString(R.string.warning), getString(nl.jalnedex.projectx.events.R.string.settings_beta_warning));
                    }
                    return true;
                }
            });
        }

        // Besides the pairing preference, this branch needs the sensor type and Bluetooth sensor
        // preferences to exist, because they are used without null checks. The stored sensor type
        // defaults to "bluetooth" when none is saved.
        if(BluetoothDeviceUtils.isBluetoothMethodSupported() && findPreference(getString(nl.jalnedex.projectx.events.R.string.bluetooth_pairing_key)) != null){
            // Find out which device type is selected in the settings:
            String sensor = PreferenceManager.getDefaultSharedPreferences(mApp).getString(mApp.getString(nl.jalnedex.projectx.events.R.string.sensor_type_key), "bluetooth");	// "bluetooth" = default

            Log.i("MainInstellnFragBase", "Sensor: " + sensor);
            // "bluetooth_smart" gets a single automatic-recognition entry, and any other type
            // lists the phone's paired devices.
            if(sensor.equals("bluetooth_smart")){
                populateBluetoothSmartDeviceList();
            } else {
                populateBluetoothDeviceList();
            }

            findPreference(getString(nl.jalnedex.projectx.events.R.string.bluetooth_pairing_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // This action string is the standard intent that opens the system Bluetooth
                    // settings, where the user can pair devices.
                    Intent settingsIntent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                    startActivity(settingsIntent);
                    return false;
                }
            });

            findPreference(getString(nl.jalnedex.projectx.events.R.string.sensor_type_key)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    //Reset the connection:
                    mApp.resetSensor();
                    if(o.toString().equals("bluetooth_smart")){
                        populateBluetoothSmartDeviceList();
                    } else {
                        populateBluetoothDeviceList();
                    }
                    Log.i("MainInstelliFragmBase", "Sensor type changed: " + o.toString());
                    return true;
                }
            });
        } else if(findPreference(getString(nl.jalnedex.projectx.events.R.string.bluetooth_pairing_key)) != null){ //If not supported by the device:
            // When the Bluetooth method is unsupported, both the sensor list and the pairing entry
            // are disabled instead of being removed.
            findPreference(getString(nl.jalnedex.projectx.events.R.string.bluetooth_sensor_key)).setEnabled(false);
            findPreference(getString(nl.jalnedex.projectx.events.R.string.bluetooth_pairing_key)).setEnabled(false);
        }
        ListPreference localePreference = (ListPreference) findPreference("settingsLocale");
        if (localePreference != null) {
            // Each language label gets a flag string prepended, and the flags array must be at
            // least as long as the languages array. Below Android M every flag is an empty string,
            // so a label such as "Nederlands" becomes " Nederlands", with the leading space coming
            // from the format string.
            String[] languages = getResources().getStringArray(nl.jalnedex.core.R.array.languages_entries);
            String[] flags;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                flags = new String[languages.length];
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = "";
                }
            } else {
                flags = getResources().getStringArray(nl.jalnedex.core.R.array.languages_flags);
            }
            String[] languagesWithFlags = new String[languages.length];
            for (int i = 0; i < languages.length; i++) {
                languagesWithFlags[i] = String.format("%s %s", flags[i], languages[i]);
            }
            localePreference.setEntries(languagesWithFlags);
            localePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new locale is stored in settings, applied to this activity's resources
                    // and then the app is restarted, in that order. This way the restarted screens
                    // find the locale already saved.
                    Log.d(TAG, "onPreferenceChange: localePreference " + newValue.toString());
                    Locale newLocale = LocaleUtil.parseLocale(newValue.toString());
                    mApp.getSettings().setLocale(newLocale);
                    applyLocale(newLocale);
                    restartApplication();
                    return true;
                }
            });
        }
    }

    private void setSpeedOrPaceText() {
        // Reads the unit from the settings, not from the preference, so it also works while a
        // change is still pending. The pace summary fills a template with four named placeholders,
        // and the pace and split lists switch between the metric and imperial arrays.
        final boolean isMetric = EventApp.getApp().getSettings().speedUnitIsMetric();
        final String speedUnit = isMetric ? mApp.getString(R.string.speed_metric_abbr) : mApp.getString(R.string.speed_imperial_abbr);
        final String paceUnit = isMetric ? mApp.getString(R.string.pace_metric) : mApp.getString(R.string.pace_imperial);

        String summary = StringFormatter.fromResource(mApp.getApplicationContext(), nl.jalnedex.projectx.events.R.string.settings_manage_pace_summary_template)
                                        .with("pick", getString(nl.jalnedex.projectx.events.R.string.settings_manage_pace_summary_1))
                                        .with("option1", speedUnit)
                                        .with("or", getString(nl.jalnedex.projectx.events.R.string.settings_manage_pace_summary_2))
                                        .with("option2", paceUnit).toString();
        speedUnitPreference.setSummary(isMetric ? mApp.getString(R.string.kilometers) : mApp.getString(R.string.miles));
        pacePreference.setSummary(summary);

        // Only the pace labels are swapped here. The split list gets both its labels and its
        // values swapped, so those stored keys follow the unit.
        pacePreference.setEntries(isMetric ? nl.jalnedex.projectx.events.R.array.unit_pace_names_metric : nl.jalnedex.projectx.events.R.array.unit_pace_names_imperial);
        if (splitPreference != null) {
            splitPreference.setEntries(isMetric ? nl.jalnedex.projectx.events.R.array.audiocoaching_interval_names_metric : nl.jalnedex.projectx.events.R.array.audiocoaching_interval_names_imperial);
            splitPreference.setEntryValues(isMetric ? nl.jalnedex.projectx.events.R.array.audiocoaching_interval_keys_metric : nl.jalnedex.projectx.events.R.array.audiocoaching_interval_keys_imperial);
        }
    }

    private void restartApplication() {
        // Starts AppRestartActivity in a new task. CLEAR_TOP removes any activities above an
        // existing instance of it in that task.
        Intent i = new Intent(SettingsActivity.this, AppRestartActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void applyLocale(Locale locale) {
        // Changes the shared Resources configuration in place and pushes it with
        // updateConfiguration, so strings loaded afterwards in this process use the new locale.
        // Notification registration is then redone for that locale.
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
        EventApp.getApp().registerForNotification(locale);
    }

    /**
     * Gets a list of devices that are paired with this phone and adds it to the settings in a preference screen.
     */
    private void populateBluetoothDeviceList() {
        List<String> entries = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>();

        // The utility fills two parallel lists, where entry i labels value i. If no devices are
        // paired, both lists stay empty and the list preference has no choices.
        BluetoothDeviceUtils.getInstance().populateDeviceLists(entries, entryValues);

        CharSequence[] entriesArray    = entries.toArray(new CharSequence[entries.size()]);
        CharSequence[] entryValuesArray = entryValues.toArray(new CharSequence[entryValues.size()]);

        ListPreference devicesPreference = (ListPreference) findPreference(getString(nl.jalnedex.projectx.events.R.string.bluetooth_sensor_key));
        // Requires the Bluetooth sensor preference to exist, because findPreference's result is
        // not checked.
        devicesPreference.setEntryValues(entryValuesArray);
        devicesPreference.setEntries(entriesArray);
    }

    /**
     * Shows the Bluetooth Smart sensor as a single automatic-recognition entry in the device list.
     */
    private void populateBluetoothSmartDeviceList() {
        List<String> entries = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>();

        // The label joins the two strings directly, with no separator between them.
        entries.add(getString(nl.jalnedex.projectx.events.R.string.settings_automatic_recognition_bluetooth) + getString(nl.jalnedex.projectx.events.R.string.settings_bluetooth_smart));
        entryValues.add("");

        CharSequence[] entriesArray    = entries.toArray(new CharSequence[entries.size()]);
        CharSequence[] entryValuesArray = entryValues.toArray(new CharSequence[entryValues.size()]);

        ListPreference devicesPreference = (ListPreference) findPreference(getString(nl.jalnedex.projectx.events.R.string.bluetooth_sensor_key));
        devicesPreference.setEntryValues(entryValuesArray);
        devicesPreference.setEntries(entriesArray);
    }

    private void showLogOutConfirmationDialog() {
        // The analytics event is sent when the dialog opens, so it also counts cancelled logouts.
        AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_logout));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming logs out of Facebook and then the app, sets RESULT_LOGOUT,
                        // and starts onboarding in a cleared task.
                        FacebookWrapper.getInstance().logout();
                        mApp.logout();
                        dialog.dismiss();
                        setResult(RESULT_LOGOUT);
                        startLoginActivity();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setTitle(nl.jalnedex.projectx.events.R.string.onboarding_log_out)
                .setMessage(nl.jalnedex.projectx.events.R.string.settings_dialog_account_logout_confirmation)
                .create();
        dialog.show();
    }

}

/*
 * Keeps an in-memory cache of user and app settings backed by the default SharedPreferences,
 * loading it lazily and writing it back when values change. ensureReadSettings fills the cached
 * fields once, guarded by _settingsRead, and the getters for units, GPS mode, pace, live tracking,
 * audio coaching, auto-pause, locale and account date call it before returning; invalidateSettings
 * clears the guard so the next such call reloads. Profile, heart-rate, theme and audio-option
 * setters change one field and then call saveSettings, which rewrites a fixed group of keys in one
 * commit, while the unit, GPS, pace, live-tracking, audio-coach, auto-pause and account-date
 * setters write only their own key. The static app field supplies the Context for preferences and
 * resources, and a few values, such as the error correction level and sensor settings, are read
 * from preferences on every call.
 */
package nl.jalnedex.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Date;
import java.util.Locale;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.util.StringUtil;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Cache wrapper around default values for application settings.
 *
 */
public class BaseAppSettings {

    /**
     * Log tag for the GPS mode change; ensureReadSettings logs its error-correction reset under
     * its own literal tag instead.
     */
    private static final String TAG = BaseAppSettings.class.getName();

    /**
     * Stored string values for the unit and GPS preferences; ensureReadSettings compares the
     * stored string against one of each pair, so any other stored text counts as the other option.
     */
    public static final String SPEED_UNIT_METRIC = "metric";
    public static final String SPEED_UNIT_MILES = "imperial";
    public static final String TEMP_UNIT_CELSIUS = "celsius";
    public static final String TEMP_UNIT_FAHRENHEIT = "fahrenheit";
    public static final String GPS_TRACKING_NORMAL = "gpsNormal";
    public static final String GPS_TRACKING_BATTERY_FRIENDLY = "gpsBatteryFriendly";

    public static final String SPEED_SPEED = "speed";
    public static final String SPEED_PACE = "pace";
    public static final String ROUTE_DISPLAY_PLAIN_STRING = "plain";
    public static final String ROUTE_DISPLAY_GRADIENT_STRING = "gradient";
    /**
     * Integer form of the route display setting handed to callers; the string constants above are
     * what is actually persisted under SETTINGS_RouteDisplay.
     */
    public static final int ROUTE_DISPLAY_PLAIN = 0;
    public static final int ROUTE_DISPLAY_GRADIENT = 1;

    /**
     * Static and reassigned by every constructor call, so the last instance created decides the
     * Context used by all instances for preferences, resources and the application variant.
     */
    public static BaseApplication app;

    /**
     * Values returned by getPreferenceErrorCorrectionLevel for the stored strings "off", "normal"
     * and "high"; any other stored string maps to ERROR_CORRECTION_HIGH_BETA.
     */
    public static final int ERROR_CORRECTION_OFF = 0;
    public static final int ERROR_CORRECTION_NORMAL = 2;
    public static final int ERROR_CORRECTION_HIGH = 4;
    public static final int ERROR_CORRECTION_HIGH_BETA = 5;

    /**
     * Activity types
     */
    public static final int ACTIVITEIT_HARDLOPEN = 1;
    public static final int ACTIVITEIT_FIETSEN = 2;
    public static final int ACTIVITEIT_ZWEMMEN = 3;
    public static final int ACTIVITEIT_TRIATHLON = 4;
    public static final int ACTIVITEIT_WANDELEN = 5;
    public static final int ACTIVITEIT_SKEELEREN = 6;
    public static final int ACTIVITEIT_ROEIEN = 7;
    public static final int ACTIVITEIT_SCHAATSEN = 8;
    public static final int ACTIVITEIT_DUATHLON = 9;
    public static final int ACTIVITEIT_FITNESS = 10;
    public static final int ACTIVITEIT_ANDERS = 99;

    /**
     * Field initialisers are only in-memory defaults until ensureReadSettings runs; after that
     * they hold the stored values, or the defaults passed to each preference read.
     */
    private boolean _enableLiveTracking = false;
    private boolean _enableAudioCoach = true;
    private boolean _speedUnitIsMetric = true;
    private boolean _gpsTrackingIsNormal = true;
    private boolean _tempUnitIsCelsius = true;
    private boolean _snelheidInPace = false; // false is Km/h; true means min/km.
    private String _audioCoachActor = "bram";
    private String _audioCoachInterval = "1km";
    /**
     * Guard for ensureReadSettings: false means the next guarded getter reloads every cached field
     * from preferences, true means the cache is used as is.
     */
    private boolean _settingsRead = false;
    private boolean _hasPlusAccount = false;
    private boolean _enableAudioCoachOefeningSamenvatting = true;
    private boolean _audioCoachTotalen = false;
    private boolean _audioCoachCalorieen = false;
    private boolean _audioCoachHardloopspel = false;
    private boolean _minimaleAudioCoaching = false;

    /**
     * Null means the value is unknown; saveSettings skips null boxed values, so they leave any
     * previously stored value in place.
     */
    private Integer _leeftijd = null;
    private Float _lichaamsvetPercentage = null;
    private Integer _gewichtInKg = null;
    private Boolean _isMan = null;
    private Integer _lengteInCm = null;
    /**
     * Zero means no activity chosen; getActiviteit then falls back to the resource default.
     */
    private int _activiteit = 0;
    private String _defaultTheme = null;
    private Date _accountCreationDate;
    private boolean _autoPauseEnabled;

    /**
     * Lower bounds used by getHartslagzone; null means that zone is not configured and is skipped
     * when classifying a heart rate.
     */
    private Integer _hartslagzone1Lower = null;
    private Integer _hartslagzone2Lower = null;
    private Integer _hartslagzone3Lower = null;
    private Integer _hartslagzone4Lower = null;
    private Integer _hartslagzone5Lower = null;
    private Integer _maxHartslag = null;
    private String _pasFotoUrl = null;

    /**
     * Holds one of the ROUTE_DISPLAY_*_STRING values and is written as is by saveSettings;
     * getRouteDisplay turns it into the integer form.
     */
    public String _routeDisplay = "plain";

    /**
     * Built in ensureReadSettings from _locale_language and _locale_country, and replaced by
     * setLocale; enableAudioCoach and getAudioCoachActor compare it with language-only locales.
     */
    private Locale _locale; // Locale is compared if it has changed, so caching needed...
    private String _locale_language;
    private String _locale_country;


    /**
     * Only stores the application; no preferences are read until a guarded getter triggers
     * ensureReadSettings.
     */
    public BaseAppSettings(BaseApplication app) {
        BaseAppSettings.app = app;
    }

    /**
     * Returns the short kilometre or mile label from string resources; going through
     * speedUnitIsMetric loads the settings first if they have not been read yet.
     */
    public String getDistanceUnit() {
        return speedUnitIsMetric() ? app.getString(R.string.kilometers_short) : app.getString(R.string.miles_short);
    }

    // PREFERENCES KEYS

    public static final String SETTINGS_GPSTracking = "gpsTracking";
    public static final String SETTINGS_SpeedUnit = "speedUnit";
    public static final String SETTINGS_TempUnit = "tempUnit";
    public static final String SETTINGS_EnableErrorCorrection = "enableErrorCorrection";
    public static final String SETTINGS_ErrorCorrectionReset_V1 = "errorCorrectionReset_v1";
    public static final String SETTINGS_ErrorCorrectionLevel = "errorCorrectionLevel";
    public static final String SETTINGS_EnableLiveTracking = "enableLiveTracking";
    public static final String SETTINGS_EnableAudioCoach = "enableAudioCoaching";
    public static final String SETTINGS_AudioCoachingActor = "audioCoachingActor";
    public static final String SETTINGS_AudioCoachingInterval = "audioCoachingInterval";
    public static final String SETTINGS_SnelheidInPace = "generalSpeedUnit";
    public static final String SETTINGS_locale_country = "settingsLocaleCountry";
    public static final String SETTINGS_locale_language = "settingsLocaleLanguage";

    public static final String SETTINGS_HasPlusAccount = "hasPlusAccount";
    public static final String SETTINGS_EnableAudioCoachOefeningSamenvatting = "enableAudioCoachOefeningSamenvatting";
    public static final String SETTINGS_EnableAudioCoachTotalen = "enableAudioCoachTotalen";
    public static final String SETTINGS_EnableAudioCoachCalorieen = "enableAudioCoachCalorieen";
    public static final String SETTINGS_EnableAudioCoachHardloopspel = "enableAudioCoachHardloopspel";
    public static final String SETTINGS_MinimaleAudioCoaching = "minimaleAudioCoaching";

    public static final String SETTINGS_EnableAutoPause = "enableAutoPause";
    public static final String SETTINGS_Leeftijd = "leeftijd";
    public static final String SETTINGS_LichaamsvetPercentage = "lichaamsvetPercentage";
    public static final String SETTINGS_GewichtInKg = "gewichtInKg";
    public static final String SETTINGS_LengteInCm = "lengteInCm";
    public static final String SETTINGS_IsMan = "isMan";
    public static final String SETTINGS_Activiteit = "activiteit";
    public static final String SETTINGS_DefaultTheme = "defaultTheme";
    public static final String SETTINGS_AccountCreationDate = "accountCreationDate";
    public static final String SETTINGS_PasFotoUrl = "pasFotoUrl";

    public static final String SETTINGS_HartslagZone1Lower = "hartslagZone1Lower";
    public static final String SETTINGS_HartslagZone2Lower = "hartslagZone2Lower";
    public static final String SETTINGS_HartslagZone3Lower = "hartslagZone3Lower";
    public static final String SETTINGS_HartslagZone4Lower = "hartslagZone4Lower";
    public static final String SETTINGS_HartslagZone5Lower = "hartslagZone5Lower";
    public static final String SETTINGS_HartslagMax = "hartslagMax";

    public static final String SETTINGS_RouteDisplay = "routeDisplay";

    public boolean getHasPlusAccountSetting() {
        return _hasPlusAccount;
    }

    /**
     * Like the other setters of this kind, it writes the whole saveSettings group, not just this
     * key.
     */
    public void setHasPlusAccountSetting(boolean plusEnabled) {
        _hasPlusAccount = plusEnabled;
        saveSettings();
    }

    public boolean getIsEnabledAudioCoachOefeningSamenvatting() {
        return _enableAudioCoachOefeningSamenvatting;
    }

    public void setIsEnabledAudioCoachOefeningSamenvatting(boolean value) {
        _enableAudioCoachOefeningSamenvatting = value;
        saveSettings();
    }

    public boolean getIsEnabledAudioCoachTotalen() {
        return _audioCoachTotalen;
    }

    public void setIsEnabledAudioCoachTotalen(boolean value) {
        _audioCoachTotalen = value;
        saveSettings();
    }

    public boolean getIsMinimaleAudioCoaching() {
        return _minimaleAudioCoaching;
    }

    public void setIsMinimaleAudioCoaching(boolean value) {
        _minimaleAudioCoaching = value;
        saveSettings();
    }

    public boolean getIsEnabledAudioCoachCalorieen() {
        return _audioCoachCalorieen;
    }

    public void setIsEnabledAudioCoachCalorieen(boolean value) {
        _audioCoachCalorieen = value;
        saveSettings();
    }

    public boolean getIsEnabledAudioCoachHardloopspel() {
        return _audioCoachHardloopspel;
    }

    public void setIsEnabledAudioCoachHardloopspel(boolean value) {
        _audioCoachHardloopspel = value;
        saveSettings();
    }

    public String getDefaultTheme() {
        return _defaultTheme;
    }

    /**
     * True only for a non-null, non-empty theme; after a load with no stored theme the field is ""
     * rather than null, so this returns false.
     */
    public boolean isCustomTheme() {
        return _defaultTheme != null && _defaultTheme.length() > 0;
    }

    public void setDefaultTheme(String newDefaultTheme) {
        _defaultTheme = newDefaultTheme;
        saveSettings();
    }

    /**
     * Hides the unset value 0 behind the resource default; for example, with _activiteit 0 and a
     * default_activiteit resource of "2" this returns 2.
     */
    public int getActiviteit() {
        return _activiteit == 0 ? getDefaultActiviteit() :_activiteit;
    }

    /**
     * saveSettings stores getActiviteit(), not the raw field, so passing 0 persists the resource
     * default instead of 0.
     */
    public void setActiviteit(int activiteit) {
        _activiteit = activiteit;
        saveSettings();
    }

    public Integer getLeeftijd() {
        return _leeftijd;
    }

    public void setLeeftijd(Integer leeftijd) {
        _leeftijd = leeftijd;
        saveSettings();
    }

    public Float getLichaamsvetPercentage() {
        return _lichaamsvetPercentage;
    }

    public void setLichaamsvetPercentage(Float lichaamsvetPercentage) {
        _lichaamsvetPercentage = lichaamsvetPercentage;
        saveSettings();
    }

    /**
     * Constant key name; nothing in this class reads or writes preferences with it.
     */
    public String getGeneralSettingsKey()
    {
        return "General";
    }

    public Integer getLengteInCm() {
        return _lengteInCm;
    }

    public void setLengteInCm(Integer lengteInCm) {
        _lengteInCm = lengteInCm;
        saveSettings();
    }

    public Integer getGewichtInKg() {
        return _gewichtInKg;
    }

    public void setGewichtInKg(Integer gewichtInKg) {
        _gewichtInKg = gewichtInKg;
        saveSettings();
    }

    public Boolean getIsMan() {
        return _isMan;
    }

    public void setIsMan(Boolean isMan) {
        _isMan = isMan;
        saveSettings();
    }

    @Nullable
    public Integer getHartslagzone1Lower() {
        return _hartslagzone1Lower;
    }

    public void setHartslagzone1Lower(Integer hartslagzone1Lower) {
        _hartslagzone1Lower = hartslagzone1Lower;
        saveSettings();
    }

    public Integer getHartslagzone2Lower() {
        return _hartslagzone2Lower;
    }

    public void setHartslagzone2Lower(Integer hartslagzone2Lower) {
        _hartslagzone2Lower = hartslagzone2Lower;
        saveSettings();
    }

    public Integer getHartslagzone3Lower() {
        return _hartslagzone3Lower;
    }

    public void setHartslagzone3Lower(Integer hartslagzone3Lower) {
        _hartslagzone3Lower = hartslagzone3Lower;
        saveSettings();
    }

    public Integer getHartslagzone4Lower() {
        return _hartslagzone4Lower;
    }

    public void setHartslagzone4Lower(Integer hartslagzone4Lower) {
        _hartslagzone4Lower = hartslagzone4Lower;
        saveSettings();
    }

    @Nullable
    public Integer getHartslagzone5Lower() {
        return _hartslagzone5Lower;
    }

    public void setHartslagzone5Lower(Integer hartslagzone5Lower) {
        _hartslagzone5Lower = hartslagzone5Lower;
        saveSettings();
    }

    /**
     * Maps zone numbers 1 to 5 to the matching lower bound; any other number, such as 0 or 6, and
     * any zone without a bound gives null.
     */
    @Nullable
    public Integer getLowerHeartrateForZone(int zoneNumber) {
        Integer result = null;
        if (zoneNumber == 1) { result = _hartslagzone1Lower; }
        else if (zoneNumber == 2) { result = _hartslagzone2Lower; }
        else if (zoneNumber == 3) { result = _hartslagzone3Lower; }
        else if (zoneNumber == 4) { result = _hartslagzone4Lower; }
        else if (zoneNumber == 5) { result = _hartslagzone5Lower; }
        return result;
    }

    public Integer getMaxHartslag() {
        return _maxHartslag;
    }

    public void setMaxHartslag(Integer maxHartslag) {
        _maxHartslag = maxHartslag;
        saveSettings();
    }

    public String getPasFotoUrl() {
        return _pasFotoUrl;
    }

    public void setPasFotoUrl(String pasFotoUrl) {
        _pasFotoUrl = pasFotoUrl;
        saveSettings();
    }

    /**
     * Checks zones from 5 down and uses strict greater-than, so a rate equal to a bound falls to
     * the zone below: with zone 2 at 120 and zone 3 at 140, a rate of 140 gives 2 and 141 gives 3.
     * Null or non-positive input gives null. A positive rate that passes no configured bound gives
     * 0 if it is above 40, otherwise null; for example, with only zone 1 at 100, 50 gives 0 and 40
     * gives null.
     */
    public Integer getHartslagzone(Integer normalizedHeartRate) {
        Integer zone = null;
        if (normalizedHeartRate != null && normalizedHeartRate > 0) {
            if(getHartslagzone5Lower() != null && normalizedHeartRate > getHartslagzone5Lower()) {
                zone = 5;
            } else if(getHartslagzone4Lower() != null && normalizedHeartRate > getHartslagzone4Lower()) {
                zone = 4;
            } else if(getHartslagzone3Lower() != null && normalizedHeartRate > getHartslagzone3Lower()) {
                zone = 3;
            } else if(getHartslagzone2Lower() != null && normalizedHeartRate > getHartslagzone2Lower()) {
                zone = 2;
            } else if(getHartslagzone1Lower() != null && normalizedHeartRate > getHartslagzone1Lower()) {
                zone = 1;
            } else if (normalizedHeartRate > 40) {
                zone = 0;
            }
        }
        return zone;
    }

    /**
     * Any stored string other than the gradient value, including an unexpected one, reads as
     * plain.
     */
    public int getRouteDisplay() {
        if (_routeDisplay.equals(ROUTE_DISPLAY_GRADIENT_STRING)) {
            return ROUTE_DISPLAY_GRADIENT;
        } else {
            return ROUTE_DISPLAY_PLAIN;
        }
    }

    /**
     * Any value other than ROUTE_DISPLAY_GRADIENT is stored as plain, so the stored string is
     * always one of the two known values.
     */
    public void setRouteDisplay(int value) {
        if (value == ROUTE_DISPLAY_GRADIENT) {
            _routeDisplay = ROUTE_DISPLAY_GRADIENT_STRING;
        } else {
            _routeDisplay = ROUTE_DISPLAY_PLAIN_STRING;
        }
        saveSettings();
    }


    /**
     * Read straight from preferences on every call, not from the cache. A missing key counts as
     * "normal"; an unrecognised stored string such as "beta" falls through to
     * ERROR_CORRECTION_HIGH_BETA.
     */
    public int getPreferenceErrorCorrectionLevel() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        String level = mPrefs.getString(SETTINGS_ErrorCorrectionLevel, "normal");
        int result;
        if (level.equals("off")) { result = ERROR_CORRECTION_OFF; }
        else if (level.equals("normal")) { result = ERROR_CORRECTION_NORMAL; }
        else if (level.equals("high")) { result = ERROR_CORRECTION_HIGH; }
        else { result = ERROR_CORRECTION_HIGH_BETA; }
        return result;
    }

    private boolean getEnableLiveTrackingSetting() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        return mPrefs.getBoolean(SETTINGS_EnableLiveTracking,false);
    }

    /**
     * Commits the key synchronously and then updates the cache, so the stored and cached values
     * agree once it returns.
     */
    private void setEnableLiveTrackingSetting(boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SETTINGS_EnableLiveTracking, value);
        editor.commit();
        _enableLiveTracking = value;
    }

    /**
     * Both branches read the same key; they differ only in the default used when nothing is
     * stored, which is false when the package name contains the events package name and true
     * otherwise.
     */
    private boolean getEnableAudioCoachSetting() {
        boolean defaultValue = true;
        boolean value;
        if (app.getBaseContext().getPackageName().contains("nl.jalnedex.projectx.events")) {
            defaultValue = false;
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
            value = mPrefs.getBoolean(SETTINGS_EnableAudioCoach,defaultValue);
        } else {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
            value = mPrefs.getBoolean(SETTINGS_EnableAudioCoach,defaultValue);
        }
        return value;
    }

    /**
     * The date is stored as a basic ISO date string (yyyyMMdd); a stored string in any other form
     * makes parseDateTime throw, and that exception propagates into ensureReadSettings.
     */
    private Date getAccountCreationDate() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        String defaultValue = "20120101";
        String dateString = mPrefs.getString(SETTINGS_AccountCreationDate,defaultValue);
        DateTime dateTime = ISODateTimeFormat.basicDate().parseDateTime(dateString);
        return dateTime.toDate();
    }

    private void setEnableAudioCoachSetting(boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SETTINGS_EnableAudioCoach, value);
        editor.commit();
        _enableAudioCoach = value;
    }

    /**
     * A null date is ignored here, but accountCreationDate has already put that null into the
     * cache before calling this.
     */
    private void setAccountCreationDate(Date accountCreatedDate) {
        if (accountCreatedDate != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(SETTINGS_AccountCreationDate, new DateTime(accountCreatedDate).toString(ISODateTimeFormat.basicDate()));
            editor.commit();
            _accountCreationDate = accountCreatedDate;
        }
    }

    private void setEnableAutoPauseSetting(boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SETTINGS_EnableAutoPause, value);
        editor.commit();
        _autoPauseEnabled = value;
    }

    /**
     * Stores the unit as a string, not a boolean, because ensureReadSettings reads
     * SETTINGS_SpeedUnit with getString and compares it with SPEED_UNIT_METRIC.
     */
    private void setSpeedUnitIsMetricSetting(boolean isMetric) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTINGS_SpeedUnit, isMetric ? SPEED_UNIT_METRIC : SPEED_UNIT_MILES);
        editor.commit();
        _speedUnitIsMetric = isMetric;
    }

    /**
     * Same string encoding as the speed unit; the log line records each change of GPS mode.
     */
    private void setGpsTrackingIsNormal(boolean isGpsTrackingNormal) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTINGS_GPSTracking, isGpsTrackingNormal ? GPS_TRACKING_NORMAL : GPS_TRACKING_BATTERY_FRIENDLY);
        editor.commit();
        Log.i(TAG, "gpsTrackingIsNormal " + isGpsTrackingNormal);
        _gpsTrackingIsNormal = isGpsTrackingNormal;
    }

    private void setTempUnitIsCelsiusSetting(boolean isCelcius) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTINGS_TempUnit, isCelcius ? TEMP_UNIT_CELSIUS : TEMP_UNIT_FAHRENHEIT);
        editor.commit();
        _tempUnitIsCelsius = isCelcius;
    }

    /**
     * true stores SPEED_PACE and false stores SPEED_SPEED; ensureReadSettings treats only the
     * exact SPEED_PACE string as pace.
     */
    private void setSpeedOrPace(boolean isPace) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTINGS_SnelheidInPace, isPace ? SPEED_PACE : SPEED_SPEED);
        editor.commit();
        _snelheidInPace = isPace;
    }

    /**
     * Dereferences locale for logging before anything else, so a null argument throws before any
     * state changes.
     */
    public void setLocale(Locale locale) {
        Log.d(TAG, "setLocale " + locale.toString());
        // A locale change is passed to logPreferenceChanged, but that method sends events only for
        // the four audio-coaching keys, so this call sends nothing.
        if (!locale.equals(_locale)) {
            logPreferenceChanged(SETTINGS_locale_language, locale.getDisplayCountry());
        }
        _locale = locale;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTINGS_locale_language, locale.getLanguage());
        editor.putString(SETTINGS_locale_country, locale.getCountry());
        // Uses apply, which writes in the background, unlike the other writers here, which use
        // commit; the cached _locale is already updated before this point.
        editor.apply();
    }

    public Locale getLocale() {
        ensureReadSettings();
        return _locale;
    }

    /**
     * The resource string must be a plain integer, or parseInt throws NumberFormatException; this
     * is called from ensureReadSettings and from getActiviteit.
     */
    public int getDefaultActiviteit() {
        return Integer.parseInt(app.getResources().getString(R.string.default_activiteit));
    }

    public boolean showSnelheidInPace() {
        ensureReadSettings();
        return _snelheidInPace;
    }

    public boolean speedUnitIsMetric() {
        ensureReadSettings();
        return _speedUnitIsMetric;
    }

    public boolean gpsTrackingIsNormal() {
        ensureReadSettings();
        return _gpsTrackingIsNormal;
    }

    public boolean tempUnitIsCelsius() {
        ensureReadSettings();
        return _tempUnitIsCelsius;
    }

    public boolean enableLiveTracking() {
        ensureReadSettings();
        return _enableLiveTracking;
    }

    /**
     * With savePrefs false only the cache changes, so invalidateSettings followed by any guarded
     * getter brings back the stored value.
     */
    public void enableLiveTracking(boolean enableLiveTracking, boolean savePrefs) {
        _enableLiveTracking = enableLiveTracking;
        if (savePrefs) { setEnableLiveTrackingSetting(enableLiveTracking); }
    }

    /**
     * With config_event_id 0 the cached flag is returned as is. Otherwise the flag must be on and
     * the locale must equal Locale("nl") or Locale("en"); because Locale.equals also compares
     * country, a loaded locale such as en_US does not match Locale("en").
     */
    public boolean enableAudioCoach() {
        ensureReadSettings();
        if (app.getResources().getInteger(R.integer.config_event_id) == 0) {
            return _enableAudioCoach;
        } else {
            return _enableAudioCoach && (_locale.equals(new Locale("nl")) || _locale.equals(new Locale("en")));
        }
    }

    public Date accountCreatedDate() {
        ensureReadSettings();
        return _accountCreationDate;
    }

    public void enableAudioCoach(boolean enableAudioCoach) {
        _enableAudioCoach = enableAudioCoach;
        setEnableAudioCoachSetting(enableAudioCoach);
    }

    /**
     * Caches the date first, so a null argument clears the cached value even though
     * setAccountCreationDate leaves the stored one unchanged.
     */
    public void accountCreationDate(Date date) {
        _accountCreationDate = date;
        setAccountCreationDate(date);
    }

    public boolean enableAutoPause() {
        ensureReadSettings();
        return _autoPauseEnabled;
    }

    public void enableAutoPause(boolean enableAutoPause) {
        _autoPauseEnabled = enableAutoPause;
        setEnableAutoPauseSetting(enableAutoPause);
    }

    /**
     * The cache is updated inside setSpeedUnitIsMetricSetting after the commit; the temperature
     * and GPS setters below work the same way.
     */
    public void speedUnitIsMetric(boolean isMetric) {
        setSpeedUnitIsMetricSetting(isMetric);
    }

    public void tempUnitIsCelsius(boolean isCelcius) {
        setTempUnitIsCelsiusSetting(isCelcius);
    }

    public void gpsTrackingIsNormal(boolean isGpsTrackingNormal) {
        setGpsTrackingIsNormal(isGpsTrackingNormal);
    }

    public void snelheidInPace(boolean isPace) {
        _snelheidInPace = isPace;
        setSpeedOrPace(isPace);
    }

    public String getAudioCoachInterval() {
        ensureReadSettings();
        return _audioCoachInterval;
    }

    /**
     * Logs an analytics event only when the interval differs from the cached value; for example,
     * changing from "1km" to "2km" sends the label audiocoaching_interval_2km. Dereferences
     * interval first, so null throws.
     */
    public void setAudioCoachInterval(String interval) {
        if (!interval.equals(_audioCoachInterval)) {
            logPreferenceChanged(SETTINGS_AudioCoachingInterval, interval);
        }
        _audioCoachInterval = interval;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTINGS_AudioCoachingInterval, interval);
        editor.commit();
    }



    /**
     * Reads _audioCoachActor without calling ensureReadSettings, so the value depends on whether
     * the settings were loaded earlier.
     */
    public String getAudioCoachActor() {
        // Application variant 103 always gets one fixed voice, whatever is cached or stored.
        if (app.getApplicationVariant() == 103) {
            return "emma";
        } else {
            // This voice is only available with a plus account
            if ("joost".equals(_audioCoachActor)) {
                // Without a plus account the plus-only voice is replaced in the cached field by
                // the default voice before any further check.
                if (!getHasPlusAccountSetting()) {
                    _audioCoachActor = "bram";
                    saveSettings();
                }
            }
            // Event builds (non-zero config_event_id) ignore the chosen voice and pick one of two
            // fixed voices by whether getLocale() equals Locale("nl"), so a locale that carries a
            // country never matches.
            if (app.getResources().getInteger(R.integer.config_event_id) == 0) {
                return _audioCoachActor;
            } else {
                return new Locale("nl").equals(getLocale()) ? "bram" : "emma";
            }
        }
    }

    public double getMaxReasonableSpeed() {
        return app.getMaxReasonableSpeed();
    }

    /**
     * The address is kept in the default preferences, where the settings screen's sensor list
     * stores it under the same key.
     */
    public String getBluetoothSensorAddress() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String address = prefs.getString("BluetoothSensorLooptijden", null);
        return address;
    }

    /**
     * Read from preferences on every call, not cached; "bluetooth" is returned when nothing is
     * stored.
     */
    public String getSensorType() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        String defaultValue = "bluetooth";
        String sensorType = mPrefs.getString("SensorType",defaultValue);
        return sensorType;
    }

    /**
     * Writes the same key that getBluetoothSensorAddress reads, so the two must stay in step.
     */
    public void setBluetoothSensor(String address) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("BluetoothSensorLooptijden", address).commit();
    }

    /**
     * Writes the whole cached group on each call, including fields no caller changed, and commits
     * synchronously on the calling thread. Keys not handled here, such as units, locale and voice,
     * have their own writers.
     */
    public void saveSettings() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putBoolean(SETTINGS_HasPlusAccount,_hasPlusAccount);
        editor.putBoolean(SETTINGS_EnableAudioCoachOefeningSamenvatting,_enableAudioCoachOefeningSamenvatting);
        editor.putBoolean(SETTINGS_EnableAudioCoachTotalen,_audioCoachTotalen);
        editor.putBoolean(SETTINGS_EnableAudioCoachCalorieen,_audioCoachCalorieen);
        editor.putBoolean(SETTINGS_EnableAudioCoachHardloopspel,_audioCoachHardloopspel);
        editor.putBoolean(SETTINGS_MinimaleAudioCoaching,_minimaleAudioCoaching);

        editor.putBoolean(SETTINGS_EnableAutoPause,_autoPauseEnabled);
        editor.putString(SETTINGS_PasFotoUrl,_pasFotoUrl);
        // Stored as a string; ensureReadSettings reads it back with getString and parseInt, so
        // changing the type here also needs a change there.
        editor.putString(SETTINGS_Activiteit,""+getActiviteit());
        editor.putString(SETTINGS_DefaultTheme,_defaultTheme);
        // Integers are written only when non-null, so setting one of these to null leaves the old
        // stored value, and the next load after invalidateSettings brings it back.
        saveIntegerSetting(editor, SETTINGS_Leeftijd, _leeftijd);
        saveIntegerSetting(editor, SETTINGS_GewichtInKg, _gewichtInKg);
        saveIntegerSetting(editor, SETTINGS_LengteInCm, _lengteInCm);
        // Float and Boolean fields follow the same rule as saveIntegerSetting: a null value writes
        // nothing.
        if (_lichaamsvetPercentage != null) {
            editor.putFloat(SETTINGS_LichaamsvetPercentage, _lichaamsvetPercentage);
        }
        if (_isMan != null) {
            editor.putBoolean(SETTINGS_IsMan, _isMan);
        }

        saveIntegerSetting(editor, SETTINGS_HartslagZone1Lower, _hartslagzone1Lower);
        saveIntegerSetting(editor, SETTINGS_HartslagZone2Lower, _hartslagzone2Lower);
        saveIntegerSetting(editor, SETTINGS_HartslagZone3Lower, _hartslagzone3Lower);
        saveIntegerSetting(editor, SETTINGS_HartslagZone4Lower, _hartslagzone4Lower);
        saveIntegerSetting(editor, SETTINGS_HartslagZone5Lower, _hartslagzone5Lower);

        saveIntegerSetting(editor, SETTINGS_HartslagMax, _maxHartslag);

        editor.putString(SETTINGS_RouteDisplay, _routeDisplay);

        editor.commit();
    }

    /**
     * Runs once until invalidateSettings clears _settingsRead. It must run before the guarded
     * getters return meaningful values, and the order matters: the locale must be built before the
     * voice default, and the profile values read by readIntegerSetting are later overridden by the
     * checks that replace stored zeros.
     */
    public void ensureReadSettings() {
        if (this._settingsRead == false) {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
            this._enableAudioCoach = getEnableAudioCoachSetting();
            this._accountCreationDate = getAccountCreationDate();
            this._enableLiveTracking = getEnableLiveTrackingSetting();
            this._audioCoachInterval = mPrefs.getString(SETTINGS_AudioCoachingInterval, "1km");
            // Each string comparison treats only the exact expected value as true; for example, a
            // stored SETTINGS_SpeedUnit of "imperial" or any other text gives _speedUnitIsMetric
            // false.
            this._snelheidInPace = mPrefs.getString(SETTINGS_SnelheidInPace, SPEED_SPEED).equals(SPEED_PACE)? true : false;
            this._speedUnitIsMetric = mPrefs.getString(SETTINGS_SpeedUnit, SPEED_UNIT_METRIC).equals(SPEED_UNIT_METRIC)? true : false;
            this._gpsTrackingIsNormal = mPrefs.getString(SETTINGS_GPSTracking, GPS_TRACKING_NORMAL).equals(GPS_TRACKING_NORMAL)? true : false;
            this._tempUnitIsCelsius = mPrefs.getString(SETTINGS_TempUnit, TEMP_UNIT_CELSIUS).equals(TEMP_UNIT_CELSIUS)? true : false;

            this._pasFotoUrl = mPrefs.getString(SETTINGS_PasFotoUrl,null);
            this._hasPlusAccount = mPrefs.getBoolean(SETTINGS_HasPlusAccount,false);
            this._enableAudioCoachOefeningSamenvatting = mPrefs.getBoolean(SETTINGS_EnableAudioCoachOefeningSamenvatting,true);
            this._audioCoachTotalen = mPrefs.getBoolean(SETTINGS_EnableAudioCoachTotalen,false);
            this._audioCoachCalorieen = mPrefs.getBoolean(SETTINGS_EnableAudioCoachCalorieen,false);
            this._audioCoachHardloopspel = mPrefs.getBoolean(SETTINGS_EnableAudioCoachHardloopspel,false);
            this._minimaleAudioCoaching = mPrefs.getBoolean(SETTINGS_MinimaleAudioCoaching,false);
            // When nothing is stored, auto-pause defaults to on only if the resource default
            // activity is ACTIVITEIT_FIETSEN.
            this._autoPauseEnabled = mPrefs.getBoolean(SETTINGS_EnableAutoPause,getDefaultActiviteit() == ACTIVITEIT_FIETSEN);
            // The stored value must be a numeric string, as written by saveSettings; anything else
            // makes parseInt throw and stops the load before _settingsRead is set.
            this._activiteit = Integer.parseInt(mPrefs.getString(SETTINGS_Activiteit,""+getDefaultActiviteit()));
            // Defaults to an empty string rather than null, which isCustomTheme reads as not
            // custom.
            this._defaultTheme = mPrefs.getString(SETTINGS_DefaultTheme,"");

            // Heart-rate bounds and the maximum stay null when their keys are absent;
            // getHartslagzone then skips those zones.
            this._hartslagzone1Lower = readIntegerSetting(mPrefs, SETTINGS_HartslagZone1Lower);
            this._hartslagzone2Lower = readIntegerSetting(mPrefs, SETTINGS_HartslagZone2Lower);
            this._hartslagzone3Lower = readIntegerSetting(mPrefs, SETTINGS_HartslagZone3Lower);
            this._hartslagzone4Lower = readIntegerSetting(mPrefs, SETTINGS_HartslagZone4Lower);
            this._hartslagzone5Lower = readIntegerSetting(mPrefs, SETTINGS_HartslagZone5Lower);

            this._maxHartslag = readIntegerSetting(mPrefs, SETTINGS_HartslagMax);

            // Defaults of "en" and "US" build an en_US locale when nothing is stored; an empty
            // stored country gives a language-only locale instead.
            this._locale_language =  mPrefs.getString(SETTINGS_locale_language,"en");
            this._locale_country =  mPrefs.getString(SETTINGS_locale_country,"US");

            if (StringUtil.isNotNullOrEmpty(_locale_country)) {
                this._locale = new Locale(_locale_language,_locale_country);
            } else {
                this._locale = new Locale(_locale_language);
            }

            // The default voice depends only on the stored language: "en" gets one voice and every
            // other language the other.
            this._audioCoachActor = mPrefs.getString(SETTINGS_AudioCoachingActor, _locale_language.equals("en")?"emma":"bram");

            // A stored 0 is replaced in memory with a fallback: 180 for _lengteInCm, 70 for
            // _gewichtInKg, 30 for _leeftijd and 15 for _lichaamsvetPercentage. The stored 0 is
            // not rewritten until saveSettings runs.
            if(mPrefs.contains(SETTINGS_LengteInCm)) {
                _lengteInCm = mPrefs.getInt(SETTINGS_LengteInCm, 180);
                if(_lengteInCm == 0) {
                    _lengteInCm = 180;
                }
            }
            if(mPrefs.contains(SETTINGS_GewichtInKg)) {
                _gewichtInKg = mPrefs.getInt(SETTINGS_GewichtInKg, 70);
                if(_gewichtInKg == 0) {
                    _gewichtInKg = 70;
                }
            }
            if(mPrefs.contains(SETTINGS_Leeftijd)) {
                _leeftijd = mPrefs.getInt(SETTINGS_Leeftijd, 30);
                if(_leeftijd == 0) {
                    _leeftijd = 30;
                }
            }
            if(mPrefs.contains(SETTINGS_LichaamsvetPercentage)) {
                _lichaamsvetPercentage = mPrefs.getFloat(SETTINGS_LichaamsvetPercentage, 15f);
                if(_lichaamsvetPercentage == 0f) {
                    _lichaamsvetPercentage = 15f;
                }
            }
            if (mPrefs.contains(SETTINGS_IsMan)) {
                _isMan = mPrefs.getBoolean(SETTINGS_IsMan, true);
            }
            if (mPrefs.contains(SETTINGS_RouteDisplay)) {
                _routeDisplay = mPrefs.getString(SETTINGS_RouteDisplay, ROUTE_DISPLAY_PLAIN_STRING);
            }

            // Migrate the old on/off error correction setting to a level
            if (!mPrefs.contains(SETTINGS_ErrorCorrectionLevel) && mPrefs.contains(SETTINGS_EnableErrorCorrection)) {
                // Runs only when no level is stored but the old boolean is: true becomes "normal"
                // and false becomes "off".
                SharedPreferences.Editor editor = mPrefs.edit();
                if (mPrefs.getBoolean(SETTINGS_EnableErrorCorrection,false)) {
                    editor.putString(SETTINGS_ErrorCorrectionLevel,"normal");
                } else {
                    editor.putString(SETTINGS_ErrorCorrectionLevel,"off");
                }
                editor.commit();
            }
            // Because this check runs on every first load, a stored "high" never survives one: it
            // is rewritten as "normal", and getPreferenceErrorCorrectionLevel then returns
            // ERROR_CORRECTION_NORMAL.
            if (mPrefs.contains(SETTINGS_ErrorCorrectionLevel) && mPrefs.getString(SETTINGS_ErrorCorrectionLevel,"normal").equals("high")) {
                // A stored "high" level is reset to "normal"
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(SETTINGS_ErrorCorrectionLevel,"normal");
                editor.commit();
                Log.i("AppSettings", "Changed error correction level from high to normal");
            }

            // Set only after every read has finished, so an exception earlier in the load leaves
            // the flag false and the next guarded getter tries again.
            this._settingsRead = true;
        }
    }

    /**
     * Maps only the calorie, game, voice and interval keys to an event label; every other key,
     * including the locale key, sends nothing. The keys are distinct, so at most one branch
     * matches.
     */
    public static void logPreferenceChanged(String key, String value) {
        String eventLabel = null;
        if (SETTINGS_EnableAudioCoachCalorieen.equals(key)) {
            eventLabel = "audiocoaching_caloriecoaching_";
        }
        if (SETTINGS_EnableAudioCoachHardloopspel.equals(key)) {
            eventLabel = "audiocoaching_tegelcoaching_";
        }
        if (SETTINGS_AudioCoachingActor.equals(key)) {
            eventLabel = "audiocoaching_voice_";
        }
        if (SETTINGS_AudioCoachingInterval.equals(key)) {
            eventLabel = "audiocoaching_interval_";
        }
        // The event label is the prefix followed by the new value as given, for example
        // audiocoaching_voice_ followed by the voice name.
        if (eventLabel != null) {
            AnalyticsWrapper.sendEvent("ui_action", "setting_changed", eventLabel + value);
        }
    }


    /**
     * Leaves the key untouched when the value is null, so callers cannot clear a stored integer
     * through this helper.
     */
    private void saveIntegerSetting(SharedPreferences.Editor editor, String key, Integer value) {
        if (value != null) {
            editor.putInt(key, value);
        }
    }

    /**
     * Returns null for an absent key, so an unconfigured value stays distinguishable from a stored
     * 0. getInt throws ClassCastException if the key holds a non-integer value.
     */
    private Integer readIntegerSetting(SharedPreferences prefs, String key) {
        Integer value = null;
        if (prefs.contains(key)) {
            value = prefs.getInt(key, 0);
        }
        return value;
    }

    /**
     * Only clears the guard; cached fields keep their values until the next guarded getter reloads
     * them, discarding any in-memory changes that were not written.
     */
    public void invalidateSettings() {
        this._settingsRead = false;
    }

}

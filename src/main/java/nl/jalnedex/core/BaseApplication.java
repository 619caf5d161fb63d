/*
 * Abstract application base shared by all app variants; each subclass only reports its variant.
 * The constructor builds the long-lived helpers. onCreate starts analytics, the wear wrapper,
 * Facebook, Retrofit and Joda time, then sets the locale by variant. User identity lives in the
 * General shared preferences, and a stored guid is what counts as logged in. The class also owns
 * the GPS tracking and sensor manager lifecycles. In battery-friendly mode, start first creates
 * any missing managers and stop drops the location manager. It also holds speed thresholds chosen
 * by activity type.
 */
package nl.jalnedex.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.annotation.IntDef;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.danlew.android.joda.JodaTimeAndroid;

import nl.jalnedex.core.activity.HardloopspelManager;
import nl.jalnedex.core.activity.LocationManagerWrapper;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.activity.TijdBackupManager;
import nl.jalnedex.core.activity.gpstracking.batteryfriendly.LocationAlarmManager;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.app.Installation;
import nl.jalnedex.core.audio.AudioCoach;
import nl.jalnedex.core.bluetooth.SensorManager;
import nl.jalnedex.core.bluetooth.SensorManagerFactory;
import nl.jalnedex.core.interfaces.events.LoggedInEvent;
import nl.jalnedex.core.wear.HandHeldWrapper;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.util.LocaleUtil;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseApplication extends Application {

    /**
     * Name of the preferences file that holds guid, login name and display name. The keys below
     * are looked up only in that file.
     */
    public static final String SETTINGS = "General";
    private static final String SETTINGS_UserGuid = "User_Guid";
    public static final String SETTINGS_UserName = "User_Name";
    private static final String SETTINGS_UserNaam = "User_Naam";
    /**
     * These variant codes are returned by getApplicationVariant. They choose the locale in
     * updateLocale and the user source in AccountManager.
     */
    public  static final int APP_VARIANT_JALNEDEX = 101;
    public static final int APP_VARIANT_EVENT_APP = 102;
    public static final int APP_VARIANT_SPORTHIVE = 103;
  public static final int APP_VARIANT_FUNDRUNNER = 201;

  /**
   * SOURCE retention means only lint checks these values; nothing checks them at run time.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({APP_VARIANT_JALNEDEX, APP_VARIANT_SPORTHIVE, APP_VARIANT_EVENT_APP, APP_VARIANT_FUNDRUNNER})
  public @interface ApplicationVersions {
  }

  public abstract @ApplicationVersions int getApplicationVariant();

  /**
   * Subclasses are expected to set this; GetTijdMetenActivityClass logs an error when it is still
   * null.
   */
  protected Class<?> mTijdMetenActivityClass;

  public boolean quickStartGpsInMainActivity = true;
    public boolean keepGpsOn = false;

    /**
     * Written only by setAppLanguageToDutch; the international path never sets it.
     */
    private Locale locale = null;

    private LocationManagerWrapper _locationManager = null;

    private LocationAlarmManager mLocationAlarmManager = null;

    private boolean _forceReloadProfiel = false;

    /**
     * Built in the field initializer, so RunData gets this instance before the constructor body
     * and before onCreate.
     */
    private final RunData _runData = new RunData(this);
    private final HandHeldWrapper _handHeldWrapper;
    private final TijdBackupManager _backupManager;
    private final AudioCoach _coach;
    private final BaseAppSettings _settings;
	private final HardloopspelManager _hardloopspelManager;
    private SensorManager _sensorManager;

    public boolean headsetIsPluggedIn;

    /**
     * Runs when Android creates the application, before onCreate, so these helpers exist before
     * any of the start-up calls there.
     */
    public BaseApplication() {
        RunDataFormatter.init(this);
        _handHeldWrapper = new HandHeldWrapper();
        _backupManager = new TijdBackupManager(this);
        _coach = new AudioCoach(this);
        _settings = new BaseAppSettings(this);
        _hardloopspelManager = new HardloopspelManager(this);
    }

	@Override
    public void onCreate() {
        super.onCreate();

        // The event id and store name come from the variant's resources.
        AnalyticsWrapper.init(this,
				getResources().getInteger(R.integer.config_event_id),
				getResources().getString(R.string.app_store_name));

		_handHeldWrapper.init(this);

		FacebookSdk.sdkInitialize(getApplicationContext());

        RetrofitApiClient.init(this);

        JodaTimeAndroid.init(this);

        // Runs last, after the libraries above are initialised.
        updateLocale();
    }

    /**
     * JALNEDEX and FUNDRUNNER are forced to Dutch, and EVENT_APP and SPORTHIVE use the locale from
     * settings. Any other value leaves the configuration untouched.
     */
    private void updateLocale() {
        @ApplicationVersions int currentApp = getApplicationVariant();
        switch(currentApp) {
            case BaseApplication.APP_VARIANT_JALNEDEX:
            case BaseApplication.APP_VARIANT_FUNDRUNNER:
                setAppLanguageToDutch();
                break;
            case BaseApplication.APP_VARIANT_EVENT_APP:
            case BaseApplication.APP_VARIANT_SPORTHIVE:
                setLanguageInternational();
        }
    }

    private void setLanguageInternational() {
        Locale locale = getSettings().getLocale();
        applyLocale(locale);
    }

    /**
     * The update only happens when the current configuration language is not already nl. It also
     * changes the JVM default locale and the base context resources, not only the configuration.
     */
    private void setAppLanguageToDutch() {
        String lang = "nl";
        Configuration config = getBaseContext().getResources().getConfiguration();
        if (!"".equals(lang) && !config.locale.getLanguage().equals(lang))
        {
            Log.d("LOCALE", "Setting locale to dutch");
            locale = new Locale(lang, "NL");
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Unlike the Dutch path, this changes only the resources configuration in place and leaves
     * Locale.getDefault alone.
     */
    private void applyLocale(Locale locale) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    public BaseAppSettings getSettings() {
        return _settings;
    }

    /**
     * The location manager is created only once. The alarm manager is created once, when first
     * needed while tracking is not normal. A sensor manager is always ensured at the end.
     */
    public void initGpsTracking(ContextWrapper owner) {
        if (_locationManager == null) {
            _locationManager = new LocationManagerWrapper();
            _locationManager.init(owner);
        }

        // In normal tracking mode no alarm manager is created. One made earlier is kept and
        // reused.
        if(!getSettings().gpsTrackingIsNormal() && mLocationAlarmManager == null) {
            mLocationAlarmManager = new LocationAlarmManager();
            mLocationAlarmManager.init(this, owner);
        }

        createSensor();
    }

    private void createSensor() {
        // Start Sensor Manager
        if (_sensorManager == null) {
            Log.d("JalneDex", "Creating sensor...");
            _sensorManager = SensorManagerFactory.getSensorManager(this, this);
        }
    }

    /**
     * initGpsTracking runs when no location manager exists or a needed alarm manager is missing,
     * so later starts reuse the existing alarm manager.
     */
    public void startGpsTracking(ContextWrapper owner) {
        // Starting again after stopGpsTracking builds a new location manager, because stop sets it
        // to null.
        if (_locationManager == null || (!getSettings().gpsTrackingIsNormal() && mLocationAlarmManager == null)) {
            initGpsTracking(owner);
        }

        if (_locationManager != null) {
            _locationManager.tryStartListening(owner);
        }

        // When tracking is not normal, the check above has already made sure mLocationAlarmManager
        // exists, so it is not null here.
        if(!getSettings().gpsTrackingIsNormal()) {
            mLocationAlarmManager.startListening(owner);
        }
    }

    /**
     * Drops the location manager so the next start creates a fresh one, and stops the battery
     * friendly alarm. mLocationAlarmManager itself and the sensor are kept.
     */
    public void stopGpsTracking() {
        if (mLocationAlarmManager != null) {
            mLocationAlarmManager.stopListening();
        }
        if (_locationManager != null) {
            _locationManager.stopListening();
            _locationManager = null;
            Log.i("GPS", "LocationManager stopped and removed");
        }
    }

    /**
     * Start is skipped when the sensor is disabled or already connecting or connected, so repeated
     * calls do not start it twice.
     */
    public void startSensor()
    {
        if (_sensorManager == null)
            createSensor();

        if (_sensorManager != null && _sensorManager.isEnabled() && !_sensorManager.isConnecting() && !_sensorManager.isConnected()) {
            Log.d("JalneDex", "Starting sensor...");
            _sensorManager.onStartTrack();
        }
    }

    /**
     * The old instance is shut down and discarded, and startSensor then gets a new one from the
     * factory. A disabled sensor is left as is.
     */
    public void restartSensor()
    {
        if (_sensorManager == null)
            createSensor();

        if (_sensorManager != null && _sensorManager.isEnabled()) {
            Log.d("JalneDex", "Restarting sensor...");

            // First stop old one
            _sensorManager.shutdown();
            _sensorManager = null;

            // start new one
            startSensor();
        }
    }

    /**
     * Counts as started while connecting, not only once connected.
     */
    public boolean isSensorStarted()
    {
        return _sensorManager != null && _sensorManager.isEnabled() && (_sensorManager.isConnecting() || _sensorManager.isConnected());
    }

    /**
     * resetSensor shuts down any instance, while this one acts only when isSensorStarted is true.
     */
    public void stopSensor()
    {
        if(isSensorStarted()) {
            resetSensor();
        }
    }

    public void resetSensor()
    {
        if (_sensorManager != null) {
            Log.d("JalneDex", "Stopping sensor...");
            _sensorManager.shutdown();
            _sensorManager = null;
        }
    }

    public LocationManagerWrapper getLocationManager() {
        return _locationManager;
    }

    public SensorManager getSensorManager() {
        return _sensorManager;
    }

    /**
     * Depends only on the stored guid; logout clears it, so this turns false.
     */
    public boolean isLoggedIn() {
        return getUserGuid()!=null;
    }

    /**
     * Compares the host resource with a fixed set of local hosts and with dev. and stage.
     * prefixes. A match switches both URL schemes to http.
     */
    public boolean isEmulator(){

        return "10.0.2.2".equals(getUrlHost()) || getUrlHost().startsWith("dev.") || getUrlHost().startsWith("stage.") || "10.0.2.2:81".equals(getUrlHost()) || "10.0.2.2:8888".equals(getUrlHost());
    }

    public String getUrlScheme(){
        return isEmulator() ? "http" : "https";
    }

    /**
     * Outside those hosts the API scheme comes from a resource rather than being fixed to https.
     */
    public String getApiUrlScheme(){
        return isEmulator() ? "http" : getString(R.string.api_host_scheme);
    }

    public String getUrlHost(){
        return getString(R.string.host);
    }
    public  String getApiUrlHost(){
        return getString(R.string.api_host);
    }

    public String getNaamMetNl() {
        return "JalneDex Core";
    }

    public  String getAppNaam()
    {
        return getString(R.string.app_name);
    }

    // Speed limits depend on the activity type selected in the settings
    public int getReasonableBaseSpeed() {
        // For example, activity 2 gives 15, 5 gives 4, 1 keeps 5, and any other value gives 10.
        int speed = 5;

        if (getSettings().getActiviteit()==2)
            speed = 15;
        else if (getSettings().getActiviteit()==5)
            speed = 4;
        else if (getSettings().getActiviteit()!=1)
            speed = 10;

        return speed;
    }

    public int getMaxReasonableSpeed(){
        // Activity 2 gives 35, 5 gives 8, 1 gives 15, and any other value 25.
        int speed = getSettings().getActiviteit()==2 ? 35 :
                getSettings().getActiviteit()==5 ? 8
                : getSettings().getActiviteit()==1 ? 15: 25;

        return speed;
    }

    public int getMaxAcceptableSpeed(){
        // Activity 2 gives 40 and 5 gives 10. Activity 1 and every other value get 25.
        int speed = 25;
        if (getSettings().getActiviteit()==2)
            speed = 40;
        else if (getSettings().getActiviteit()==5)
            speed = 10;
        else if (getSettings().getActiviteit()==1)
            speed = 25;

        return speed;
    }

    /**
     * Returns null when nothing is stored, which is also what isLoggedIn checks.
     */
    public String getUserGuid() {
        SharedPreferences settings = getSharedPreferences(SETTINGS, 0);
        return settings.getString(SETTINGS_UserGuid, null);
    }

    /**
     * commit writes at once, so the new value can be read right after this returns. Passing null
     * removes the key, which logout relies on.
     */
    @SuppressLint("CommitPrefEdits")
    public void setUserGuid(String guid){
        SharedPreferences settings = getSharedPreferences(SETTINGS, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SETTINGS_UserGuid, guid);

        editor.commit();
    }

    public String getDeviceGuid(){
        return Installation.getUniqueId(getApplicationContext(), this);
    }

    public String getUserName() {
        SharedPreferences settings = getSharedPreferences(SETTINGS, 0);
        return settings.getString(SETTINGS_UserName, null);
    }

    @SuppressLint("CommitPrefEdits")
    public void setUserName(String loginName){
        SharedPreferences settings = getSharedPreferences(SETTINGS, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SETTINGS_UserName, loginName);

        editor.commit();
    }

    /**
     * Written here and cleared by logout; no getter reads this key in this class.
     */
    @SuppressLint("CommitPrefEdits")
    public void setUserNaam(String naam){
        SharedPreferences settings = getSharedPreferences(SETTINGS, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SETTINGS_UserNaam, naam);

        editor.commit();
    }
    public RunData getRunData() {
        return _runData;
    }

    public HandHeldWrapper getHandHeldWrapper() {
        return _handHeldWrapper;
    }

    public AudioCoach getAudioCoach() {
        return _coach;
    }

    public TijdBackupManager getBackupManager() {
        return _backupManager;
    }

    public void setForceReloadProfiel(boolean val) {
        _forceReloadProfiel = val;
    }

    /**
     * Gives "Versie " followed by the version name, or null if the package lookup fails.
     */
    public String getVersie() {
        String versie = null;
        ComponentName comp;

        try {
            comp = new ComponentName(this, this.getClass());
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            versie = "Versie " + pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versie;
    }

    /**
     * Gives -1 if the package lookup fails.
     */
    public int getVersieCode() {
        ComponentName comp;
        int versieCode = -1;
        try {
            comp = new ComponentName(this, this.getClass());
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            versieCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versieCode;
    }

    public void setHeadsetIsPluggedIn(boolean val)  {
        this.headsetIsPluggedIn = val;
    }

    public boolean isHeadsetPluggedIn()  {
        return this.headsetIsPluggedIn;
    }

    /**
     * The three identity values and the plus flag are cleared before the LoggedInEvent is posted.
     * Any subscriber that checks isLoggedIn then sees false.
     */
    public void logout() {
        AnalyticsWrapper.sendButtonPressEvent("shared_logout");
        setUserGuid(null);
        setUserNaam(null);
        setUserName(null);

        getSettings().setHasPlusAccountSetting(false);

        EventBus.getDefault().post(new LoggedInEvent());
    }

    /**
     * For example, "Run with {NaamMetNl}" becomes "Run with JalneDex Core" unless a subclass
     * overrides getNaamMetNl. {Domein} becomes the host resource.
     */
    public String fixActiviteit(String activiteitTekst) {
        activiteitTekst = activiteitTekst.replace("{NaamMetNl}", getNaamMetNl());
        activiteitTekst = activiteitTekst.replace("{Domein}", getUrlHost());
        return activiteitTekst;
    }

    public HardloopspelManager getHardloopspelManager() {
        return _hardloopspelManager;
    }

    /**
     * With event id 0 this gives ?userguid=G&uniquedeviceid=D; any other id adds &eventid=N.
     * Values are not URL-encoded, and when logged out string concatenation renders the guid as
     * null.
     */
    public String getUrlUserCredentials() {
        int eventId = getResources().getInteger(R.integer.config_event_id);
        if (eventId == 0) {
            return  "?userguid=" + getUserGuid()
                    + "&uniquedeviceid=" + getDeviceGuid();
        } else {
            return  "?userguid=" + getUserGuid()
                    + "&uniquedeviceid=" + getDeviceGuid()
                    + "&eventid=" + getResources().getInteger(R.integer.config_event_id);
        }
    }

    public Class<?> GetTijdMetenActivityClass()
    {
        if (mTijdMetenActivityClass == null)
            Log.e("BaseApplication", "No tijdMetenActivityClass set!");
        return mTijdMetenActivityClass;
    }

    /**
     * Each double is saved as its raw long bits because preferences have no double type. The two
     * writes are applied separately.
     */
    public void saveLatLngToSettings(LatLng latLng){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        sp.edit().putLong("app_last_location_lat", Double.doubleToLongBits(latLng.latitude)).apply();
        sp.edit().putLong("app_last_location_lng", Double.doubleToLongBits(latLng.longitude)).apply();

    }

    /**
     * If nothing was saved, both defaults are 0 bits, which decode to 0.0, 0.0.
     */
    public LatLng getLatLngFromSettings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        return new LatLng(Double.longBitsToDouble(sp.getLong("app_last_location_lat", 0)),
                Double.longBitsToDouble(sp.getLong("app_last_location_lng", 0)));
    }

    /**
     * Each entry of languages_values is parsed, and the last one equal to the current locale is
     * kept. That entry's position is then used to read languages_lcid, so the two arrays must line
     * up by index. With no match the result is 1033.
     */
    public String getLCID() {
        Resources res = this.getResources();
        int[] lcidArray = res.getIntArray(R.array.languages_lcid);
        String[] shortCodeArray = res.getStringArray(R.array.languages_values);
        List<String> shortCodeList = Arrays.asList(shortCodeArray);

        Locale currentSetLocale = null;
        for (String localeString : shortCodeList) {
            Locale loc = LocaleUtil.parseLocale(localeString);
            if (getLocale().equals(loc)) {
                currentSetLocale = loc;
            }
        }

        String lcid;

        if (currentSetLocale == null) {
            lcid = "1033";
        } else {
            final int index = shortCodeList.indexOf(currentSetLocale.toString());
            final int value = lcidArray[index];
            lcid = Integer.toString(value);
        }

        return lcid;
    }

    public Locale getLocale() {
        return this.getSettings().getLocale();
    }
}

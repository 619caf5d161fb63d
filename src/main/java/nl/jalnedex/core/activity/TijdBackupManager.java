/*
 * Saves the current activity as a local JSON backup and later posts it to the server.
 * runDataToModel gathers the run data, its measurements, split times and any fundraising campaign
 * into an ActivitySaveModel, which Gson writes to a file in the app's files directory. Each backup
 * is named by an id: a null or empty id maps to one fixed file name, and any other id is embedded
 * in a prefixed name that getBackupIds parses back out. trySaveBackupOnline reads a file back into
 * the model and hands it to saveActivityOnline, which deletes the file only when the server
 * answers with IsOk.
 */
package nl.jalnedex.core.activity;

import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.app.DefaultExceptionHandler;
import nl.jalnedex.core.interfaces.events.WearMessageEvent;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.ActivitySaveModel;
import nl.sybelix.common.api.models.TijdOpslaanModel;
import nl.sybelix.common.api.models.fundrunner.FundrunnerSummary;
import nl.sybelix.common.util.FundsCalculator;
import nl.sybelix.common.util.MathUtils;
import nl.sybelix.common.util.MoneyFormatter;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class TijdBackupManager {

    public static final String TAG = "BackupManager";

    private BaseApplication mApp;

    /**
     * The fixed name is the backup for an empty or null id; prefixed names hold the id between the
     * underscore and the extension.
     */
    public static final String BACKUP_FILE_NAME = "BackupJalneDex-V1.tmp";
    public static final String BACKUP_FILE_NAME_PREFIX = "BackupJalneDex-V1_";
    public static final String BACKUP_FILE_NAME_FORMAT = BACKUP_FILE_NAME_PREFIX + "%1$s.tmp";

    public TijdBackupManager(BaseApplication app) {
        mApp = app;
    }

    /**
     * Maak bij de data een object voor de server.
     * In dit object staat ook de data voor Facebook.
     *
     * @return activitySaveModel
     */
    public ActivitySaveModel runDataToModel(boolean postToFacebook, boolean postToTwitter) {
        ActivitySaveModel model = new ActivitySaveModel();
        model.userGuid = mApp.getUserGuid();
        model.afstandInMeters = mApp.getRunData().getDistance();
        model.tijdInSecondes = mApp.getRunData().getRunningTime();
        // Without a registration, the course, training and time ids are sent as empty strings,
        // never as null.
        model.parcoursId = mApp.getRunData().hasInschrijving()
                ? "" + mApp.getRunData().getInschrijving().ParcoursId : "";
        model.trainingId = mApp.getRunData().hasInschrijving()
                ? "" + mApp.getRunData().getInschrijving().TrainingId : "";
        model.tijdId = mApp.getRunData().hasInschrijving()
                ? "" + mApp.getRunData().getInschrijving().TijdId : "";
        model.postToTwitter = false;
        model.postToFacebook = false;

        if (mApp.getRunData().emiScore != null) {
            model.emi = mApp.getRunData().emiScore.toString();
        }
        if (mApp.getRunData().uitrustingId != null) {
            model.uitrustingId = mApp.getRunData().uitrustingId.toString();
        }

        model.activiteit = mApp.getSettings().getActiviteit();
        // Start time is written as local wall-clock time with no zone; the separate minute offset
        // lets the receiver place it in UTC.
        model.starttijd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .format(mApp.getRunData().getStarttime());
        model.startTijdOffsetMinuten = getOffsetOnDeviceFromUTC();
        model.metingen = getMetingen().toString();
        StringBuilder tussentijden = new StringBuilder();
        // Each split becomes "distance:time:lat:lon:alt;" with coordinates rounded to five
        // decimals and altitude to a whole number.
        for (IntervalBucket i : DataPointSafe.getCopyOfTussentijden()) {
            tussentijden.append(i.startDistance);
            tussentijden.append(':');
            tussentijden.append(i.startTime);
            tussentijden.append(':');
            tussentijden.append(MathUtils.roundWithDecimals(i.latitude, 5));
            tussentijden.append(':');
            tussentijden.append(MathUtils.roundWithDecimals(i.longitude, 5));
            tussentijden.append(':');
            tussentijden.append(MathUtils.round(i.altitude));
            tussentijden.append(';');
        }
        model.tussentijden = tussentijden.toString();
        model.opmerkingen = mApp.getRunData().userComments;
        model.feeling = mApp.getRunData().activityFeeling;

        model.postToFacebook = postToFacebook;
        model.postToTwitter = postToTwitter;

        // Checks getInschrijving for null here rather than hasInschrijving, and then reads its
        // FundrunnerSummary directly.
        if (mApp.getRunData().getInschrijving() != null) {
            if (mApp.getRunData().getInschrijving().FundrunnerSummary.hasFundrunnerSummary()) {
                FundrunnerSummary fundrunner = mApp.getRunData().getInschrijving().FundrunnerSummary;
                String message = "{afstand} {gesport} = {bedrag} donatie {goeddoel}. Dank {sponsor}! {url} #fundrunner #spon";

                // Fills the template placeholders by name; an activity id missing from sportMap
                // falls back to the generic "gesport".
                String builtMessage = StringFormatter.from(message)
                        .with("afstand", RunDataFormatter.getDistanceInKmFormatted(mApp.getRunData().getDistance(), true))
                        .with("gesport", sportMap.containsKey(fundrunner.activiteitSummary.Id)
                                ? sportMap.get(fundrunner.activiteitSummary.Id) : "gesport")
                        .with("bedrag", MoneyFormatter.getFormattedEuro(FundsCalculator.getFundrunnerYield(fundrunner.campagneSummary.KilometerPrijs, mApp.getRunData().getDistance(), fundrunner.campagneSummary.MaxPrijs)))
                        .with("goeddoel", fundrunner.goedDoelSummary.NaamOpTwitter)
                        .with("sponsor", fundrunner.campagneSummary.Naam)
                        .with("url", "http://campaign-link.example/go/c/" + fundrunner.campagneSummary.Id)
                        .toString();

                model.facebookMessage = builtMessage;
                // The campaign's activity id overrides the activity taken from settings earlier in
                // this method.
                model.activiteit = fundrunner.activiteitSummary.Id;
                model.goedDoelId = fundrunner.goedDoelSummary.Id;
                model.sponsorCampaignId = fundrunner.campagneSummary.Id;
                model.campagneNaam = fundrunner.campagneSummary.TagOnNaam;
                model.campagneOmschrijving = fundrunner.campagneSummary.TagOnOmschrijving;
                model.campagneWebsite = fundrunner.campagneSummary.TagOnWebsite;
                model.campagneLogoUrl = fundrunner.campagneSummary.LogoUrl;
            }
        }
        return model;
    }

    /**
     * Neem de meet data en ruim/ronde deze af voor gebruik op de server.
     *
     * @return metingen string
     */
    public static StringBuilder getMetingen() {

        StringBuilder metingen = new StringBuilder();

        List<DataPoint> datapoints = DataPointSafe.getCopyOfDataPoints();
        // Each point becomes "distance:time:lat:lon:alt:heartrate:accuracy:cadence;" with time and
        // altitude rounded and coordinates kept to five decimals.
        for (DataPoint p : datapoints) {
            metingen.append(p.afstandInMeters);
            metingen.append(':');
            metingen.append(MathUtils.round(p.tijdInSecondes));
            metingen.append(':');
            metingen.append(MathUtils.roundWithDecimals(p.latitude, 5));
            metingen.append(':');
            metingen.append(MathUtils.roundWithDecimals(p.longitude, 5));
            metingen.append(':');
            metingen.append(MathUtils.round(p.altitude));
            metingen.append(':');
            // A heart rate of -1 writes nothing, leaving two colons in a row so the field count
            // per point stays the same.
            if (p.hartslag != -1)
                metingen.append(p.hartslag);
            metingen.append(':');
            metingen.append(p.accuracy);
            metingen.append(':');
            metingen.append(p.cadence);
            metingen.append(';');
        }
        return metingen;
    }

    public void createBackupInBackground() {
        Thread saveThread = new Thread() {
            @Override
            public void run() {
                // Exceptions createBackup throws are caught and logged below; the handler covers
                // anything that escapes the thread.
                setUncaughtExceptionHandler(DefaultExceptionHandler.getInstance(mApp));
                try {
                    createBackup(false, false);
                } catch (Exception exception) {
                    Log.e("Backup", exception.getMessage(), exception);
                }
            }
        };

        saveThread.start();
    }

    /**
     * Slaat de huidige activiteit op als lokale backup.
     *
     * @return als het gelukt is of niet
     */
    public boolean createBackup(boolean postToFacebook, boolean postToTwitter) {
        // When no user is logged in nothing is written and the result is false.
        if (mApp.isLoggedIn()) {
            // Accounts without the plus setting, and variant 201, keep only one backup: all
            // existing ones are deleted before the new one is written.
            if (!mApp.getSettings().getHasPlusAccountSetting() || mApp.getApplicationVariant() == 201) {
                discardAllBackups();
            }

            String backupId = mApp.getRunData().getBackupId();

            Log.v(TAG, "Bezig met opslaan van backup:" + backupId);
            File backup = getBackupFile(backupId);
            try {
                final String json = new Gson().toJson(runDataToModel(postToFacebook, postToTwitter));
                // Writing to an existing id overwrites that file, so repeated backups of the same
                // run replace each other.
                writeStringToFile(backup, json);
                Log.v(TAG, "Backup opgeslagen.");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Kan backup niet opslaan", e);
                return false;
            }

        }
        return false;
    }

    /**
     * True means the file was read and the request was queued, not that the server stored it; the
     * outcome arrives through the callback.
     */
    public boolean trySaveBackupOnline(final String backupId, final ApiCallback<TijdOpslaanModel> callback) {
        if (hasBackup(backupId)) {
            Log.v(TAG, "Uitlezen backup: " + backupId);
            try {
                ActivitySaveModel backupModel = readAndParseBackup(backupId);
                Log.v(TAG, "Backup is uigelezen.");
                saveActivityOnline(backupId, backupModel, callback);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Kan backup niet openen", e);
                return false;
            }
        }
        return false;
    }

    public void saveActivityOnline(final String backupId, final ActivitySaveModel activitySaveModel, final ApiCallback<TijdOpslaanModel> callback) {
        Call<TijdOpslaanModel> call = RetrofitApiClient.getActivityService().TijdOpslaan(activitySaveModel);
        call.enqueue(new ApiCallback<TijdOpslaanModel>() {
            @Override
            public void onSuccess(final TijdOpslaanModel genericModel) {
                if (genericModel.IsOk) {
                    EventBus.getDefault().post(new WearMessageEvent("messsageActivitySavedOnlineSucces", true));
                    // A null id falls back to the current run's backup id; an empty string still
                    // points at the fixed file name.
                    discardBackup(backupId == null ? mApp.getRunData().getBackupId() : backupId);
                } else {
                    EventBus.getDefault().post(new WearMessageEvent("messsageActivitySavedOnlineFailed", true));
                }

                // The caller's callback gets the model whether or not IsOk was set, so it must
                // check IsOk itself.
                callback.onSuccess(genericModel);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Kan data niet online opslaan", t);
                // On a transport failure the backup file is left in place.
                callback.onFailure(t);
            }
        });
    }

    public ActivitySaveModel readAndParseBackup(String backupId) throws IOException {
        File tmpBackup = getBackupFile(backupId);
        String json = readStringFromFile(tmpBackup);
        return new Gson().fromJson(json, ActivitySaveModel.class);
    }

    public boolean hasBackup() {
        // True if the fixed file or any prefixed backup file exists.
        return !getBackupIds().isEmpty();
    }

    public boolean hasBackup(String backupId) {
        boolean fileExists = false;
        File backup = getBackupFile(backupId);
        try {
            fileExists = backup.exists();
        } catch (Exception e) {
            Log.e(TAG, "Kan backup niet opvragen", e);
        }
        return fileExists;
    }

    public void discardAllBackups() {
        for (String id : getBackupIds()) {
            discardBackup(id);
        }
    }

    public void discardBackup(String backupId) {
        // Only deletes an existing file; deleting a missing id does nothing and logs nothing.
        if (hasBackup(backupId)) {
            File backup = getBackupFile(backupId);
            try {
                backup.delete();
                Log.v(TAG, "Backup verwijderd: " + backupId);
            } catch (Exception e) {
                Log.e(TAG, "Kan backup niet verwijderen", e);
            }
        }
    }

    /**
     * Maps activity ids to the Dutch verb used in the campaign message; ids 50 and 99 both map to
     * the generic word.
     */
    public static final Map<Integer, String> sportMap;

    static {
        sportMap = new HashMap<Integer, String>();
        sportMap.put(1, "hardgelopen");
        sportMap.put(2, "gefietst");
        sportMap.put(5, "gewandeld");
        sportMap.put(6, "geskeelerd");
        sportMap.put(7, "geroeid");
        sportMap.put(8, "geschaatst");
        sportMap.put(11, "gezeild");
        sportMap.put(12, "geskied");
        sportMap.put(13, "gesnowboard");
        sportMap.put(50, "gesport");
        sportMap.put(51, "gegolft");
        sportMap.put(52, "hond uitlaten");
        sportMap.put(99, "gesport");

    }

    public List<String> getBackupIds() {
        List<String> backups = new ArrayList<String>();


        // The fixed-name file is reported as the empty id, which getBackupFile maps back to the
        // same file.
        if (hasBackup(null)) {
            backups.add("");
        }

        if (mApp.getFilesDir() != null) {
            File[] files = mApp.getFilesDir().listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName() != null && pathname.getName().startsWith(BACKUP_FILE_NAME_PREFIX);
                }
            });

            if (files != null) {
                for (File file : files) {
                    // The id lies between the first '_' and the first '.', so
                    // "BackupJalneDex-V1_42.tmp" gives "42".
                    String id = file.getName().substring(file.getName().indexOf("_") + 1, file.getName().indexOf("."));
                    Log.i(TAG, "Found id:" + id);
                    backups.add(id);
                }
            }
        }
        return backups;
    }

    protected File getBackupFile(String backupId) {
        // "abc" gives "BackupJalneDex-V1_abc.tmp"; null or "" gives the fixed name.
        if (backupId == null || backupId.length() == 0) {
            return new File(mApp.getFilesDir(), BACKUP_FILE_NAME);
        } else {
            return new File(mApp.getFilesDir(), String.format(BACKUP_FILE_NAME_FORMAT, backupId));
        }
    }

    protected static String readStringFromFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The whole file is read in one buffer sized from its length cast to int.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Both reading and writing use the platform default charset, so a file reads back as the
        // same JSON.
        return new String(bytes);
    }

    protected static void writeStringToFile(File installation, String value) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(value.getBytes());
        } finally {
            out.close();
        }
    }

    /**
     * Te gebruiken om data naar de server te sturen
     *
     * @return offset in minuten
     */
    public static int getOffsetOnDeviceFromUTC() {
        TimeZone timeZone = TimeZone.getDefault();
        Date date = new Date();

        long time = date.getTime();

        int offset = timeZone.getOffset(time); //get offset for this timezone and daylight savings times for a given date.

        // Milliseconds to minutes: a zone two hours ahead of UTC gives 7200000 / 60000 = 120. The
        // offset is taken for the current moment, with daylight saving applied.
        offset /= 60000;

        return offset;
    }
}

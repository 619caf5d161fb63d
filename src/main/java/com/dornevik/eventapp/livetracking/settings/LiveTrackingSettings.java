/*
 * Persists live-tracking state for the app, splitting it between a private SharedPreferences file
 * for simple flags and values and a Java-serialized HashSet of strings kept in a private app file.
 * Each string in that set is a StringableRegistration in its "eventId>_>externalId" form, so one
 * set holds the followed participants of every event. Writers read the whole set back, change the
 * part they own and rewrite the whole file.
 */
package com.dornevik.eventapp.livetracking.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.Registration;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.sybelix.common.util.StringUtil;

import timber.log.Timber;

public class LiveTrackingSettings {

    private static final String HAS_RACE_TARGET = "hasTarget";
    private static final String EXTERNAL_ID_SET_IN_SETTINGS = "externalIdSet";
    private static final String LIVETRACKING_SETTINGS = "live_settings";
    private static final String BIB_TAG = "bibtag";
    private static final String BIRTH_DATE = "birthdate";
    private static final String RACE_ID = "raceId";
    private static final String EXTERNAL_ID = "externalId";
    private static final String GPS_TRACKING_PERMISSION = "gpsTrackingPermission";

    /**
     * Removes the birth date, external id and race id values, since putting null for a key in a
     * SharedPreferences editor removes that key; the followed-participants file is left untouched.
     */
    public static void clearTrackMe(Context context) {
        getSettings(context).edit()
                .putString(BIRTH_DATE, null)
                .putString(EXTERNAL_ID, null)
                .putString(RACE_ID, null)
                .apply();
    }

    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(LIVETRACKING_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Converts each Registration into its event id and external id pair, then hands off to the
     * merging overload so entries for other events are kept.
     */
    public static void saveFollowingRegistrations(Context context, List<Registration> currentlyTrackingParticipants, int currentEventId) {
        ArrayList<StringableRegistration> list = new ArrayList<>();
        for (Registration registration : currentlyTrackingParticipants) {
            list.add(new StringableRegistration(registration));
        }
        saveFollowingRegistrations(context, list, currentEventId, true);
    }

    /**
     * Replaces the saved entries for currentEventId with the given list and keeps every other
     * event's entries. The trailing boolean only lets this overload be chosen over the public List
     * one. For example, saving [7>_>A] when the file holds {7>_>B, 9>_>C} writes {7>_>A, 9>_>C}.
     * Because a set is written, duplicate registrations collapse to one entry.
     */
    private static void saveFollowingRegistrations(Context context, ArrayList<StringableRegistration> currentlyTrackingParticipants, int currentEventId, boolean dummy) {
        Timber.d(String.format("saveFollowingRegistrations() list size = %s", currentlyTrackingParticipants.size()));

        Set<String> stringSet = new HashSet<>();

        // from the list that was passed in, add all members to 'stringSet'
        for (StringableRegistration registration : currentlyTrackingParticipants) {
            stringSet.add(registration.toString());
        }

        //  load up current saved following and add everything NOT from current event so that this saves all events following
        for (StringableRegistration registration : getFollowingRegistrations(context)) {
            if (registration.eventId != currentEventId) {
                stringSet.add(registration.toString());
            }
        }
        saveSerialized(context, stringSet, EXTERNAL_ID_SET_IN_SETTINGS);
    }

    /**
     * Overwrites the whole file with exactly the given list, with no merge, so callers must pass
     * every event's entries.
     */
    private static void saveFollowingRegistrations(Context context, ArrayList<StringableRegistration> listToSave) {
        Set<String> stringSet = new HashSet<>();

        // from the list that was passed in, add all members to 'stringSet'
        for (StringableRegistration registration : listToSave) {
            stringSet.add(registration.toString());
        }

        saveSerialized(context, stringSet, EXTERNAL_ID_SET_IN_SETTINGS);
    }

    /**
     * Returns an empty list when the file is missing or cannot be read, because loadSerialized
     * then yields null. Strings that do not parse are skipped after printing their stack trace.
     */
    private static ArrayList<StringableRegistration> getFollowingRegistrations(Context context) {
        // Unchecked cast: the file is expected to hold the HashSet of strings written by
        // saveSerialized.
        Set<String> strings = (Set<String>) loadSerialized(context, EXTERNAL_ID_SET_IN_SETTINGS);
        ArrayList<StringableRegistration> output = new ArrayList<>();
        Timber.d(String.format("getFollowingRegistrations() strings size = %s", strings == null ? null :  strings.size()));
        if (strings != null) {
            for (String string : strings) {
                try {
                    StringableRegistration stringableRegistration = new StringableRegistration(string);
                    output.add(stringableRegistration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return output;
    }

    /**
     * Filters all saved entries down to one event and reads them through the application context,
     * so it needs no Context argument.
     */
    public static ArrayList<StringableRegistration> getFollowingRegistrations(int eventId) {
        ArrayList<StringableRegistration> output = new ArrayList<>();
        ArrayList<StringableRegistration> savedRegistrations = getFollowingRegistrations(EventApp.getApp().getContext());
        for (StringableRegistration registration : savedRegistrations) {
            if (registration.eventId == eventId) {
                output.add(registration);
            }
        }
        return output;
    }

    /**
     * Removes only the first entry of this event whose external id matches. The file is rewritten
     * through the merging overload even when nothing matched, so other events' entries survive.
     */
    public static void stopFollowing(Integer currentEventId, String externalId) {
        ArrayList<StringableRegistration> list = getFollowingRegistrations(currentEventId.intValue());
        StringableRegistration toRemove = null;
        for (StringableRegistration registration : list) {
            if (registration.externalId.equals(externalId)) {
                toRemove = registration;
                break;
            }
        }
        if (toRemove != null) {
            list.remove(toRemove);
        }
        saveFollowingRegistrations(EventApp.getApp(), list, currentEventId.intValue(), true);
    }

    /**
     * commit writes synchronously, unlike the apply calls elsewhere; its success result is not
     * used.
     */
    public static void setGpsTrackingPermission(Context context, boolean permissionSet){
        getSettings(context).edit()
                .putBoolean(GPS_TRACKING_PERMISSION, permissionSet)
                .commit();
    }

    public static boolean getGpsTrackingPermission(Context context){
        return getSettings(context).getBoolean(GPS_TRACKING_PERMISSION, false);
    }

    /**
     * Appends to the full list of all events and overwrites the file; a registration that is
     * already saved collapses into the same set entry. The full "eventId>_>externalId" string, not
     * just the id, is then stored as the current participant.
     */
    public static void saveParticipantExternalId(Context applicationContext, Registration registration) {
        StringableRegistration stringableRegistration = new StringableRegistration(registration);
        ArrayList<StringableRegistration> following = getFollowingRegistrations(applicationContext);
        following.add(stringableRegistration);
        saveFollowingRegistrations(applicationContext, following);
        getSettings(applicationContext).edit()
                .putString(EXTERNAL_ID, stringableRegistration.toString())
                .apply();
    }

    /**
     * Parses the stored string back and returns only its external id. The result is null when
     * nothing is stored or when parsing throws, because the exception is logged and swallowed.
     */
    public static String getParticipantExternalId(Context context) {
        String externalId = null;
        try {
            String settingValue = getSettings(context).getString(EXTERNAL_ID, null);
            if (StringUtil.isNotNullOrEmpty(settingValue)) {
                externalId = new StringableRegistration(settingValue).externalId;
            }
        } catch (Exception e) {
            Timber.e(e, "error");
        }
        return externalId;
    }

    public static void setTargetSet(Context context, boolean targetSet) {
        getSettings(context).edit()
                .putBoolean(HAS_RACE_TARGET, targetSet)
                .apply();
    }

    public static boolean getTargetSet(Context context){
        return getSettings(context).getBoolean(HAS_RACE_TARGET, false);
    }

    /**
     * Returns true only if opening the file, writing the object and closing the stream all
     * succeed. Any exception is swallowed, and the object must be Serializable.
     */
    public static boolean saveSerialized(Context context, Object object, String fileName) {
        boolean saved = false;

        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutput output = new ObjectOutputStream(fos);
            output.writeObject(object);
            fos.close();
            saved = true;
        } catch (Exception e) {
            e.getMessage();
        }
        return saved;
    }

    /**
     * Returns null on any failure, including a file that does not exist yet, so callers must
     * handle null.
     */
    public static Object loadSerialized(Context context, String fileName) {
        Object obj = null;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            obj = is.readObject();
            fis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
}

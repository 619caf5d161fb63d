/*
 * Keeps this device's bib claims, one per event, in a static in-memory list. The list is read
 * lazily from a private app file with Java serialization, and the whole list is written back
 * whenever a claim is saved. It also stores two social-sharing flags in shared preferences. Every
 * claim lookup first calls loadBibClaims, so the file is read once and later reads use only the
 * list until clearTrackMe replaces it. Saving changes the cached list and then rewrites the file,
 * so a successful write leaves the file matching the cache.
 */
package com.dornevik.eventapp.bibclaim;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dornevik.eventapp.livetracking.models.BibClaim;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class BibClaimManager {

    private static final String TAG = "BibClaimManager";
    private static final String FACEBOOK_ENABLED = "FacebookEnabled";
    private static final String TWITTER_ENABLED = "TwitterEnabled";
    /**
     * Null means the list is not loaded yet; loadBibClaims fills it from the file or with an empty
     * list, and it is shared by all callers in the process.
     */
    private static List<BibClaim> bibClaims;

    public static String getBibTag(Context context, int eventId) {
        BibClaim bibClaim = getBibClaim(context, eventId);
        return bibClaim != null ? bibClaim.bibTag : null;
    }

    public static LocalDate getBirthDate(Context context, int eventId) {
        BibClaim bibClaim = getBibClaim(context, eventId);
        // The stored birth date is a yyyyMMdd string, so "19800101" parses to 1 January 1980; no
        // claim gives null.
        return bibClaim == null ? null : LocalDate.parse(bibClaim.birthDate, DateTimeFormat.forPattern("yyyyMMdd"));
    }

    /**
     * Returns the first claim whose event id matches, or null; saveBibClaim keeps at most one
     * claim per event, so the first match is the only one.
     */
    public static BibClaim getBibClaim(Context context, int eventId) {
        loadBibClaims(context);
        for (BibClaim bibClaim : bibClaims) {
            if (eventId == bibClaim.eventId) {
                return bibClaim;
            }
        }
        return null;
    }

    /**
     * A missing or unreadable file makes loadSerialized return null, which becomes an empty list,
     * so callers can iterate without null checks. The unchecked cast expects the list written by
     * saveBibClaim.
     */
    private static void loadBibClaims(Context context) {
        if (bibClaims == null) {
            bibClaims = (List<BibClaim>) loadSerialized(context, "BibClaims");
            if (bibClaims == null) bibClaims = new ArrayList<>();
        }
    }

    public static int getParticipantRaceId(Context context, int eventId) {
        BibClaim bibClaim = getBibClaim(context, eventId);
        // 0 stands for no stored claim for this event.
        return bibClaim != null ? bibClaim.raceId : 0;
    }

    public static void saveBibClaim(Context context, BibClaim bibClaim) {
        loadBibClaims(context);
        // Replaces any existing claim for the same event, then rewrites the
        // whole list; the boolean result is ignored, so the cache keeps the claim even if the
        // write fails.
        for (int i = bibClaims.size() - 1; i >= 0; i--) {
            if (bibClaims.get(i).eventId == bibClaim.eventId) bibClaims.remove(i);
        }
        bibClaims.add(bibClaim);
        saveSerialized(context, bibClaims, "BibClaims");
    }

    public static void clearTrackMe(Context context) {
        LiveTrackingSettings.clearTrackMe(context);
        // Deleting the file and setting an empty list rather than null means the next lookup does
        // not read the file again.
        context.deleteFile("BibClaims");
        bibClaims = new ArrayList<>();
    }

    public static String getParticipantExternalId(Context context, int eventId) {
        loadBibClaims(context);
        for (BibClaim bibClaim : bibClaims) {
            // An event id of -1 matches any claim, so the first stored claim's external id is
            // returned; with no match the result is an empty string, not null.
            if (bibClaim.eventId == eventId || eventId == -1) {
                return bibClaim.externalId;
            }
        }
        return "";
    }

    /**
     * Writes the object to a private file, replacing any earlier content; returns true only if
     * writing and closing finished without an exception, and false on any exception.
     */
    public static boolean saveSerialized(Context context, Object object, String filename) {
        boolean result = false;
        try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutput out = new ObjectOutputStream(fos);
            out.writeObject(object);
            fos.close();
            result = true;
        } catch (Exception e) {
            e.getMessage();
        }

        return result;
    }

    @Nullable
    public static Object loadSerialized(Context context, String filename) {
        Object object = null;
        try {
            FileInputStream fis = context.openFileInput(filename);
            ObjectInputStream is = new ObjectInputStream(fis);
            object = is.readObject();

            fis.close();
            is.close();

        } catch (Exception e) {
            Log.e(TAG, "Could not load bibclaims", e);
        }
        return object;
    }

    /**
     * Both flags live in a preferences file named after TAG and default to false until saved;
     * apply writes in the background.
     */
    public static void saveFacebookEnabled(Context context, boolean enabled) {

        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        pref.edit().putBoolean(FACEBOOK_ENABLED, enabled).apply();
    }
    public static boolean getFacebookEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return pref.getBoolean(FACEBOOK_ENABLED, false);
    }

    public static void saveTwitterEnabled(Context context, boolean enabled) {

        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        pref.edit().putBoolean(TWITTER_ENABLED, enabled).apply();
    }
    public static boolean getTwitterEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return pref.getBoolean(TWITTER_ENABLED, false);
    }
}

package com.dornevik.eventapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class for small operations on App settings for getting or saving multiEvents values and/or there IDs
 */
public class MultiEventSettingsHelper {

    private static final String EVENT_IDS_IN_SETTINGS = "eventIds";
    private static final String SETTINGS_MultiEventId = "multiEventId";

    /**
     * Get the Ids of all visited Multi-events that are stored in the settings
     *
     * @param context - activity context.
     * @return - List of all visited Ids
     */
    public static List<Integer> getVisitedEventIdsFromSettings(Context context) {
        // Ids are stored as strings because preferences only hold string sets. Order is
        // unspecified, and a non-numeric entry makes parseInt throw. Returns an empty list when
        // nothing has been stored yet.
        Set<String> externalIdSet = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(EVENT_IDS_IN_SETTINGS, null);

        List<Integer> returnValue = new ArrayList<>();
        if (externalIdSet == null) {
            return returnValue;
        }
        for (String id : externalIdSet) {
            returnValue.add(Integer.parseInt(id));
        }

        return returnValue;
    }

    /**
     * Save the ID of a Multi-event to the settings
     *
     * @param context
     * @param eventId - the ID of a Multi-event
     */
    private static void addVisitedEventIdToSettings(Context context, int eventId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> storedIdSet = sp.getStringSet(EVENT_IDS_IN_SETTINGS, null);

        // The set returned by the preferences must not be modified, so work on a copy
        Set<String> externalIdSet = new HashSet<>();
        if (storedIdSet != null) {
            externalIdSet.addAll(storedIdSet);
        }
        // Adding an id that is already stored leaves the set unchanged.
        externalIdSet.add(String.valueOf(eventId));
        sp.edit().putStringSet(EVENT_IDS_IN_SETTINGS, externalIdSet).apply();

    }

    /**
     * Add the ID of a Multi-event to the visited IDs and store it as the current Multi-event ID.
     *
     * @param context
     * @param multiEventId - the ID of a Multi-event
     */
    public static void setCurrentMultiEventId(Context context, int multiEventId) {
        // Every id set as current is also recorded as visited.
        addVisitedEventIdToSettings(context, multiEventId);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(SETTINGS_MultiEventId, multiEventId).apply();

    }


    public static int getCurrentEventId(Context context) {
        // Returns 0 when no current id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SETTINGS_MultiEventId, 0);
    }

}

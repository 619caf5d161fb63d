/*
 * Stores small values in the private "userPreferences" file: an int counter under one key, and
 * objects serialised to JSON with Gson under keys the caller chooses. Every access reopens the
 * file through sharedPreferences(context). Writes use apply, so they reach memory at once and disk
 * later.
 */
package nl.sybelix.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

/**
 * Reads and writes values in the user preferences file.
 */
public class SharedPreferencesHelper {

    private static final String USER_PREFERENCES_NAME = "userPreferences";

    private static final String NOTIFS_COUNTER_KEY = "notifsCounter";



    public static void setNotificationsCount(Context context, int count) {
        final SharedPreferences.Editor editor = sharedPreferences(context).edit();
        editor.putInt(NOTIFS_COUNTER_KEY, count);
        editor.apply();
    }

    public static int getAppOpenedCount(Context context) {
        // Reads the same key that setNotificationsCount writes, and returns 0 when nothing has
        // been stored.
        return sharedPreferences(context).getInt(NOTIFS_COUNTER_KEY, 0);
    }

    private static void putCustomObject(Context context, String key, Object object) {
        final Gson gson = new Gson();
        final String json = gson.toJson(object);
        final SharedPreferences.Editor editor = sharedPreferences(context).edit();
        editor.putString(key, json);
        editor.apply();
    }

    /**
     * Returns null when the key is missing, holds an empty string, or its JSON cannot be parsed
     * into type; parse errors are logged, not thrown.
     */
    private static Object getCustomObject(Context context, String prefsKey, Class type) {
        Object result = null;
        try {
            final SharedPreferences sharedPreferences = sharedPreferences(context);
            final String json = sharedPreferences.getString(prefsKey, null);
            if (json != null && !json.isEmpty()) {
                final Gson gson = new Gson();
                result = gson.fromJson(json, type);
            }
        } catch (Exception e) {
            Log.e(SharedPreferencesHelper.class.getName(), e.toString());
        }

        return result;
    }

    private static SharedPreferences sharedPreferences(Context context) {
        return context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}

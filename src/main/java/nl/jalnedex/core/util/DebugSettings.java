/*
 * Stores and reads one debug flag in the app-private debug_settings preferences: the two-argument
 * overload writes it asynchronously with apply(), and the other reads it back, yielding false if
 * nothing was ever stored.
 */
package nl.jalnedex.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DebugSettings {
	final private static String DEBUG_SETTINGS = "debug_settings";
	final private static String USE_TEST_API = "useLiveTestApi";

	public static void useTestApi(final Context context, final boolean useTest) {
		final SharedPreferences sp = context.getSharedPreferences(DEBUG_SETTINGS,
				Context.MODE_PRIVATE);
		sp.edit().putBoolean(USE_TEST_API, useTest).apply();
	}

	public static boolean useTestApi(final Context context) {
		final SharedPreferences sp = context.getSharedPreferences(DEBUG_SETTINGS,
				Context.MODE_PRIVATE);
		return sp.getBoolean(USE_TEST_API, false);
	}
}

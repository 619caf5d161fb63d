/*
 * Stores the last chosen target value of each target type as floats in a private SharedPreferences
 * file. The public save reads the target type from an Inschrijving's getDoel() and writes the
 * matching field under that type's number. getTargetSetting reads the value back, using 0 when
 * nothing has been stored.
 */
package com.dornevik.eventapp.fragments.workout.setuprun;

import android.content.Context;
import android.content.SharedPreferences;

import nl.jalnedex.core.activity.Inschrijving;

public class TargetSettingsHelper {
    private static final String TARGET_SETTINGS = "target_settings";
    public static float getTargetSetting(Context context, int target) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TARGET_SETTINGS, Context.MODE_PRIVATE);
        // The key is the target number as a decimal string. For example, target 3 is stored under
        // "3", and a missing key gives 0f.
        return sharedPreferences.getFloat(target + "", 0f);
    }

    private static void saveTargetSetting(Context context, int target, float value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(TARGET_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putFloat(target + "", value);
        // apply() writes in the background, so a getTargetSetting right after it may not see the
        // new value.
        editor.apply();
    }

    public static void saveTargetSetting(Context context, Inschrijving inschrijving) {
        switch (inschrijving.getDoel()) {
            case 1:
                // A zero field is skipped, so an unset value never overwrites a value saved
                // earlier for the same target.
                if (inschrijving.AfstandInMeters != 0) {
                    saveTargetSetting(context, 1, inschrijving.AfstandInMeters);
                }
                break;
            case 2:
                if (inschrijving.StreeftijdInSecondes != 0) {
                    saveTargetSetting(context, 2, inschrijving.StreeftijdInSecondes);
                }
                break;
            case 3:
                if (inschrijving.DoelSnelheid != 0) {
                    saveTargetSetting(context, 3, inschrijving.DoelSnelheid);
                }
                break;
            case 6:
                if (inschrijving.DoelHartslagZone != 0) {
                    saveTargetSetting(context, 6, inschrijving.DoelHartslagZone);
                }
                break;
            case 4:
                if (inschrijving.DoelKcal != 0) {
                    saveTargetSetting(context, 4, inschrijving.DoelKcal);
                }
                break;
            // Type 0 saves both distance (key 1) and time (key 2) with no zero check, so zeros do
            // overwrite stored values here.
            case 0:
                saveTargetSetting(context, 1, inschrijving.AfstandInMeters);
                saveTargetSetting(context, 2, inschrijving.StreeftijdInSecondes);
                break;
            // Any other getDoel() value stores nothing.
            default:
        }
    }
}

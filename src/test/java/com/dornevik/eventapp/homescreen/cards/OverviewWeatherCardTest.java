/*
 * Checks the weather tile's forecast and its unit switch. The test waits until the current
 * temperature ends in " °C", then reads the current value and today's maximum as whole Celsius
 * numbers. It picks Fahrenheit in the dialog that the overflow icon opens and expects both values
 * converted and the choice stored in the default shared preferences. Picking the first item then
 * switches back to Celsius.
 */
package com.dornevik.eventapp.homescreen.cards;

import static com.dornevik.eventapp.homescreen.HomeScreen.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.homescreen.EventTileType;
import com.dornevik.eventapp.homescreen.HomeScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.jalnedex.core.BaseAppSettings;
import nl.jalnedex.projectx.events.R;

public class OverviewWeatherCardTest extends AppTestBase {

    @Test
    public void weatherShowsTheForecastInTheChosenUnit() throws Exception {
        MainActivity home = HomeScreen.start();
        View weather = tile(home, EventTileType.Weather);
        TextView now = weather.findViewById(R.id.weather_temperature);
        TextView todayMax = weather.findViewById(R.id.weather_day1_max);
        // The forecast arrives asynchronously; until the text carries the Celsius suffix, the
        // parseInt calls below would fail.
        waitFor(() -> now.getText().toString().endsWith(" \u00B0C"));
        assertEquals("Utrecht", ((TextView) weather.findViewById(R.id.weather_location_name)).getText().toString());
        assertTrue(((TextView) weather.findViewById(R.id.weather_extra)).getText().length() > 0);
        int celsius = Integer.parseInt(now.getText().toString().replace(" \u00B0C", ""));
        int maxCelsius = Integer.parseInt(todayMax.getText().toString().replace(" \u00B0C", ""));

        weather.findViewById(R.id.tile_weather_overflow_icon).performClick();
        AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fahrenheit", shadowOf(units).getItems()[1].toString());
        shadowOf(units).clickOnItem(1);

        // Fahrenheit is 1.8 × C + 32 rounded to the nearest degree: 12 °C gives 53.6, shown as "54
        // °F".
        assertEquals(Math.round(1.8 * celsius + 32) + " \u00B0F", now.getText().toString());
        assertEquals(Math.round(1.8 * maxCelsius + 32) + " \u00B0F", todayMax.getText().toString());
        assertEquals(BaseAppSettings.TEMP_UNIT_FAHRENHEIT,
                PreferenceManager.getDefaultSharedPreferences(home).getString(BaseAppSettings.SETTINGS_TempUnit, null));

        weather.findViewById(R.id.tile_weather_overflow_icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 returns to Celsius; the current temperature must read the same number as before
        // the round trip through Fahrenheit.
        assertEquals(celsius + " \u00B0C", now.getText().toString());
    }
}

/*
 * Shows a weather tile for the event's configured location: current conditions plus high and low
 * temperatures for three days starting today. onLoad stores the application object, requests
 * weather for the configuration's latitude and longitude, keeps the response in model and calls
 * displayWeather. displayWeather reads the temperature unit from app settings every time it draws.
 * The overflow icon opens a single-choice dialog; picking Celsius or Fahrenheit writes that
 * setting and calls displayWeather again, which redraws from the stored model without a new
 * request. Weather types appear as icon-font glyphs, by revealing one panel per layout, and as
 * text through getStringValue.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.jalnedex.core.api.service.GeneralServiceApi;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.WeatherInformationModel;
import nl.sybelix.common.converters.WeatherConverter;
import nl.sybelix.common.util.DateUtil;

public class OverviewWeatherCard extends FrameLayout implements LoadTile{
    public static final String TAG = OverviewWeatherCard.class.getSimpleName();

    /**
     * Formats a date as its abbreviated weekday name in the default locale, e.g. a Monday gives
     * "Mon" in English; one instance is shared by all tiles.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("EEE");

    /**
     * Null until onLoad runs or a unit is picked in the dialog; displayWeather needs it set.
     */
    private EventApp mApp;

    /**
     * Cached copy of the settings value, refreshed by displayWeather and before the dialog opens;
     * it decides which dialog row is preselected.
     */
    private boolean tempIsCelsius;
    /**
     * Unit suffix appended to every temperature; rebuilt on each displayWeather call.
     */
    private String degree;

    /**
     * Last non-null weather response, kept so a unit change can redraw without fetching again.
     */
    private WeatherInformationModel model;

    public OverviewWeatherCard(Context context) {
        super(context);
        init();
    }
    public OverviewWeatherCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public OverviewWeatherCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        Log.d(TAG, "init()");
        // Inflates tile_weather into this FrameLayout, so the later findViewById calls on this
        // view find its children.
        View.inflate(getContext(), R.layout.tile_weather, this);

        ImageView overflowIcon = (ImageView)findViewById(R.id.tile_weather_overflow_icon);
        overflowIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Row order matters: index 0 is Celsius and index 1 is Fahrenheit, matching the
                // preselected index and the switch in the click handler.
                CharSequence[] items = { getResources().getString(nl.sybelix.common.R.string.celsius), getResources().getString(nl.sybelix.common.R.string.fahrenheit) };
                // mApp is set in onLoad or when a unit is picked. Until then, the last known unit is used.
                if(mApp != null) {
                    tempIsCelsius = mApp.getSettings().tempUnitIsCelsius();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getResources().getString(R.string.event_home_tile_weather_select_temperature_unit));
                // Preselects row 0 when the current unit is Celsius, otherwise row 1.
                builder.setSingleChoiceItems(items, tempIsCelsius ? 0 : 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mApp == null) {
                            // The dialog can be opened before onLoad, so the application object is
                            // taken from the context here to reach the settings.
                            mApp = (EventApp) getContext().getApplicationContext();
                        }
                        switch(which) {
                            case 0:
                                OverviewWeatherCard.this.mApp.getSettings().tempUnitIsCelsius(true);
                                break;
                            case 1:
                                OverviewWeatherCard.this.mApp.getSettings().tempUnitIsCelsius(false);
                                break;
                        }
                        // Redraws in the chosen unit; if no weather has arrived yet, model is null
                        // and only the suffix is rebuilt.
                        displayWeather();
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Loaded once per view; setupWeatherTypeView applies this icon font to the glyph text
        // views.
        weatherFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/iconvault_forecastfont.ttf");
    }

    private Typeface weatherFont;
    /**
     * First sets the font and the sp text size on the TextViews inside each RelativeLayout child,
     * then hides every child and shows the one whose id name is "pnlWeerType" followed by the type
     * number, e.g. type 3 looks up pnlWeerType3. If no view matches, v is null and every panel
     * stays hidden.
     */
    private void setupWeatherTypeView(LinearLayout weatherTypesLayout, int weatherType, int textSize) {
        for(int i = 0; i < weatherTypesLayout.getChildCount(); i++)
        {
            //Bind font and change size of text
            if(weatherTypesLayout.getChildAt(i) instanceof RelativeLayout) {
                RelativeLayout panel = ((RelativeLayout) weatherTypesLayout.getChildAt(i));

                // Only TextViews that are direct children of a panel get the font and size; deeper
                // ones keep their own.
                for (int j = 0; j < panel.getChildCount(); j++) {
                    if (panel.getChildAt(j) instanceof TextView) {
                        ((TextView) panel.getChildAt(j)).setTypeface(weatherFont);
                        ((TextView) panel.getChildAt(j)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    }
                }
            }
        }

        // Hide all panels and show only the one matching the weather type
        int id = getContext().getResources().getIdentifier("pnlWeerType"+weatherType, "id", getContext().getPackageName());
        View v = weatherTypesLayout.findViewById(id);

        // Every child is hidden, including ones that are not RelativeLayouts, before the match is
        // revealed.
        for(int i = 0; i < weatherTypesLayout.getChildCount(); i++)
        {
            weatherTypesLayout.getChildAt(i).setVisibility(View.GONE);
        }

        if(v != null)
            v.setVisibility(View.VISIBLE);
    }

    /**
     * Compares the code against each Weather value in turn and returns the matching localised
     * text; an unknown code returns null, which the TextView shows as empty text.
     */
    public String getStringValue(int weatherType){
        String weatherText = null;

        if (weatherType == WeatherInformationModel.Weather.SUNNY.value){
            weatherText =  getResources().getString(R.string.event_home_tile_weather_sunny);
        }else if (weatherType == WeatherInformationModel.Weather.SLIGHTLY_OVERCAST.value){
            weatherText =  getResources().getString(R.string.event_home_tile_weather_slightly_overcast);
        }else if (weatherType == WeatherInformationModel.Weather.CLOUDED.value){
            weatherText =  getResources().getString(R.string.event_home_tile_weather_clouded);
        }else if (weatherType == WeatherInformationModel.Weather.RAINY.value){
            weatherText =  getResources().getString(R.string.event_home_tile_weather_rainy);
        }else if (weatherType == WeatherInformationModel.Weather.THUNDER.value){
            weatherText =  getResources().getString(R.string.event_home_tile_weather_thunder);
        }else if (weatherType == WeatherInformationModel.Weather.SNOW.value){
            weatherText =  getResources().getString(R.string.event_home_tile_weather_snow);
        }else if (weatherType == WeatherInformationModel.Weather.HAIL.value){
            weatherText =  getResources().getString(R.string.event_home_tile_weather_hail);
        }else if (weatherType == WeatherInformationModel.Weather.FOG.value){
            weatherText =  getResources().getString(R.string.event_home_tile_weather_fog);
        }else if (weatherType == WeatherInformationModel.Weather.WINDY.value){
            weatherText =  getResources().getString(R.string.event_home_tile_weather_windy);
        }
        return weatherText;
    }

    @Override
    public void onLoad(Fragment context, EventConfigurationModel.EventTileSummary summary) {
        // The fragment must be attached, since its activity supplies the application used for the
        // unit setting.
        mApp = (EventApp) context.getActivity().getApplication();

        // Coordinates come from the shared event configuration, which must be loaded before this
        // tile.
        double latitude = ConfigManager.getInstance().getEventConfigurationModel().Configuration.Latitude;
        double longitude = ConfigManager.getInstance().getEventConfigurationModel().Configuration.Longitude;

        GeneralServiceApi.GetWeersinformatie(latitude, longitude, new ApiCallback<WeatherInformationModel>() {
            @Override
            public void onSuccess(WeatherInformationModel weatherInformationModel) {
                // A null context skips rendering; a null response leaves any earlier model and
                // display untouched.
                if (getContext() != null) {
                    if (weatherInformationModel != null) {
                        model = weatherInformationModel;
                        displayWeather();
                    }
                }
            }

            // On failure the tile keeps whatever it already shows.
            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    private void displayWeather() {
        // Re-reads the unit on each redraw, so a change made in the settings elsewhere is picked
        // up.
        tempIsCelsius = mApp.getSettings().tempUnitIsCelsius();

        // The suffix is a space, the degree sign and the short unit string from the celsius_short
        // or fahrenheit_short resource.
        degree = tempIsCelsius ? " " + Character.toString('\u00B0') + getContext().getString(nl.sybelix.common.R.string.celsius_short) : " " + Character.toString('\u00B0') + getContext().getString(nl.sybelix.common.R.string.fahrenheit_short);

        TextView locationName = (TextView) findViewById(R.id.weather_location_name);
        TextView currentTemp = (TextView) findViewById(R.id.weather_temperature);
        LinearLayout weatherTypesLayout = (LinearLayout) findViewById(R.id.weather_type_today);
        LinearLayout weatherTypeLayoutDay1 = (LinearLayout) findViewById(R.id.weather_type_day1);
        LinearLayout weatherTypeLayoutDay2 = (LinearLayout) findViewById(R.id.weather_type_day2);
        LinearLayout weatherTypeLayoutDay3 = (LinearLayout) findViewById(R.id.weather_type_day3);
        TextView weatherExtraInfo = (TextView) findViewById(R.id.weather_extra);

        TextView day1 = (TextView) findViewById(R.id.weather_day1);
        TextView day2 = (TextView) findViewById(R.id.weather_day2);
        TextView day3 = (TextView) findViewById(R.id.weather_day3);
        TextView day1_max = (TextView) findViewById(R.id.weather_day1_max);
        TextView day1_min = (TextView) findViewById(R.id.weather_day1_min);
        TextView day2_max = (TextView) findViewById(R.id.weather_day2_max);
        TextView day2_min = (TextView) findViewById(R.id.weather_day2_min);
        TextView day3_max = (TextView) findViewById(R.id.weather_day3_max);
        TextView day3_min = (TextView) findViewById(R.id.weather_day3_min);

        // Nothing is drawn unless a response is stored and all five parts are present; if any part
        // is null, the views keep their previous content.
        if (model != null) {
            if (model.Vandaag != null && model.Nu != null && model.Morgen != null && model.Overmorgen != null && model.Neerslag != null) {

                // Current conditions use the large 60sp glyph and the three day columns use 20sp.
                setupWeatherTypeView(weatherTypesLayout, model.Nu.WeerType, 60);
                setupWeatherTypeView(weatherTypeLayoutDay1, model.Vandaag.WeerType, 20);
                setupWeatherTypeView(weatherTypeLayoutDay2, model.Morgen.WeerType, 20);
                setupWeatherTypeView(weatherTypeLayoutDay3, model.Overmorgen.WeerType, 20);

                // The city name comes from the event configuration, not from the weather response.
                String cityName = ConfigManager.getInstance().getEventConfigurationModel().Configuration.City;
                locationName.setText(cityName);
                // In Celsius the value is shown in its own string form; for Fahrenheit it is first
                // truncated with intValue, so a value such as 21.7 is converted as 21.
                currentTemp.setText(tempIsCelsius ? model.Nu.Temperatuur + degree : WeatherConverter.CelciusToFahrenheit(model.Nu.Temperatuur.intValue()) + degree);
                weatherExtraInfo.setText(getStringValue(model.Nu.WeerType));

                // Day labels come from the device clock, not the response: column 1 is today and
                // columns 2 and 3 add one and two days, paired with Vandaag, Morgen and
                // Overmorgen.
                Date today = new Date();
                day1.setText(sdf.format(today));
                day2.setText(sdf.format(DateUtil.addDaysToDate(today, 1)));
                day3.setText(sdf.format(DateUtil.addDaysToDate(today, 2)));

                // Highs and lows follow the same unit rule as the current temperature.
                day1_max.setText(tempIsCelsius ? model.Vandaag.TemperatuurMax + degree : WeatherConverter.CelciusToFahrenheit(model.Vandaag.TemperatuurMax.intValue()) + degree);
                day1_min.setText(tempIsCelsius ? model.Vandaag.TemperatuurMin + degree : WeatherConverter.CelciusToFahrenheit(model.Vandaag.TemperatuurMin.intValue()) + degree);

                day2_max.setText(tempIsCelsius ? model.Morgen.TemperatuurMax + degree : WeatherConverter.CelciusToFahrenheit(model.Morgen.TemperatuurMax.intValue()) + degree);
                day2_min.setText(tempIsCelsius ? model.Morgen.TemperatuurMin + degree : WeatherConverter.CelciusToFahrenheit(model.Morgen.TemperatuurMin.intValue()) + degree);

                day3_max.setText(tempIsCelsius ? model.Overmorgen.TemperatuurMax + degree : WeatherConverter.CelciusToFahrenheit(model.Overmorgen.TemperatuurMax.intValue()) + degree);
                day3_min.setText(tempIsCelsius ? model.Overmorgen.TemperatuurMin + degree : WeatherConverter.CelciusToFahrenheit(model.Overmorgen.TemperatuurMin.intValue()) + degree);

            }
        }
    }
}

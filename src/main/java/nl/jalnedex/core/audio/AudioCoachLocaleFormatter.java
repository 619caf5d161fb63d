/*
 * Turns numbers, durations, speeds and distance units into an ordered list of clip paths for the
 * audio coach, appending to the caller's playlist. Every path is built by appendSingle as
 * audiocoaching/<actor>/<sound>.mp3, reading the actor from settings on each append. Larger values
 * are split into smaller spoken pieces: speed goes through appendDuur or appendNumberMetKomma,
 * those end in appendNumber, and appendNumber recurses on remainders.
 */
package nl.jalnedex.core.audio;

import android.util.Log;

import java.util.List;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.sybelix.common.util.MathUtils;

public class AudioCoachLocaleFormatter
{
    private final BaseApplication mApp;

    public AudioCoachLocaleFormatter(BaseApplication app)
    {
        mApp = app;
    }

    private String getActor()
    {
        return mApp.getSettings().getAudioCoachActor();
    }

    private boolean isMetric()
    {
        return mApp.getSettings().speedUnitIsMetric();
    }

    /**
     * Chooses pace or a one-decimal number from the showSnelheidInPace setting, then adds a per-km
     * or per-mile unit clip.
     */
    public void appendSnelheidInJuisteEenheid(List<String> playlist, float snelheid)
    {
        boolean isMetric = (this.mApp.getSettings().speedUnitIsMetric());
        boolean display = (this.mApp.getSettings().showSnelheidInPace());

        if (display)
        {
            // Pace is rounded to whole seconds and spoken with forceSeconds, so exactly 300 comes
            // out as 5 minuten, en, 0 seconden.
            int pace = MathUtils.round(RunData.calculatePaceFromSpeed(snelheid));
            appendDuur(playlist, pace, true);

            if (isMetric)
                appendSingle(playlist, "snelheid_tempo");
            else
                appendSingle(playlist, "snelheid_tempo_mile");
        }
        else
        {
            if (!isMetric)
                snelheid = RunDataFormatter.convertSpeedToImperial(snelheid);

            appendNumberMetKomma(playlist, snelheid);

            if (isMetric)
                appendSingle(playlist, "snelheid_uitroep");
            else
                appendSingle(playlist, "snelheid_uitroep_miles");
        }
    }

    public void appendDistanceUnit(List<String> playlist, float afstand)
    {
        // The carrie actor, or a config_event_id of 0, always gets the singular clip; otherwise
        // only a distance of exactly 1 does, so 1.5 gets the plural.
        if (mApp.getSettings().getAudioCoachActor().equals("carrie") || mApp.getResources().getInteger(R.integer.config_event_id) == 0)
        {
            String soundKey = isMetric() ? "afstand_km" : "afstand_mile";
            appendSingle(playlist, soundKey);
        }
        else
        {
            if (afstand == 1)
                appendSingle(playlist, isMetric() ? "afstand_km" : "afstand_mile");
            else
                appendSingle(playlist, isMetric() ? "afstand_kms" : "afstand_miles");
        }
    }

    public void appendNumberMetKomma(List<String> playlist, float value)
    {
        Log.i("AppendNumber", "" + value);

        // Example: 5.37 gives floor 5, one-decimal 5.4 and decimaal 4, spoken as 5, komma, 4; 5.96
        // rounds to 6.0, so decimaal is 10 and the last branch speaks 6.
        int floor = (int) Math.floor(value);

        float met1decimaal = (float) MathUtils.round(value * 10) / 10;

        int decimaal = (int) MathUtils.round((met1decimaal - floor) * 10);

        if (decimaal == 0)
            appendNumber(playlist, floor);
        else if (decimaal >= 1 && decimaal <= 9)
        {
            appendNumber(playlist, floor);
            appendSingle(playlist, "getal_komma");
            appendNumber(playlist, decimaal);
        }
        else
        {
            appendNumber(playlist, floor + 1);
        }
    }

    public void appendNumber(List<String> playlist, int aantal)
    {
        // Negative numbers add no clip.
        if (aantal < 0)
        {
            return;
        }
        else if (aantal > 100 && aantal < 200)
        {
            if (mApp.getSettings().getAudioCoachActor().equals("carrie"))
            {
                appendSingle(playlist, "getal_" + 1);
            }

            appendSingle(playlist, "getal_" + 100);
            appendNumber(playlist, aantal - 100);
        }
        else if (aantal >= 200 && aantal < 2000)
        {
            int hondertal = (int) Math.floor(aantal / 100f);
            int rest = aantal % 100;

            appendSingle(playlist, "getal_" + hondertal);
            appendSingle(playlist, "getal_" + 100);

            if (rest > 0)
                appendNumber(playlist, rest);
        }
        else if (aantal <= 20)
            appendSingle(playlist, "getal_" + aantal);
        else if (aantal % 10 == 0 && aantal <= 100)
            appendSingle(playlist, "getal_" + aantal);
        else if (aantal < 100)
        {
            int tiental = (int) Math.floor(aantal / 10f) * 10;
            int rest = aantal % 10;

            if (mApp.getSettings().getAudioCoachActor().equals("carrie"))
            {
                appendSingle(playlist, "getal_" + tiental);
                appendSingle(playlist, "getal_" + rest);
            }
            else
            {
                appendSingle(playlist, "getal_" + rest + "_en");
                appendSingle(playlist, "getal_" + tiental);
            }
        }
        else
            appendSingle(playlist, "getal");
    }

    public void appendDuur(List<String> playlist, int aantalSeconden, boolean forceSeconds)
    {
        // 60 and 90 seconds have their own clips; under 60 only seconds are spoken.
        if (aantalSeconden == 60)
            appendSingle(playlist, "tijd_minuten_1");
        else if (aantalSeconden == 90)
            appendSingle(playlist, "tijd_minuten_1.5");
        else if (aantalSeconden < 60)
        {
            appendNumber(playlist, aantalSeconden);
            appendSingle(playlist, "tijd_seconden");
        }
        else
        {
            appendMinuten(playlist, aantalSeconden);
            // Seconds follow when there is a remainder or forceSeconds is set, e.g. 125 gives 2
            // minuten, en, 5 seconden.
            if (forceSeconds || aantalSeconden % 60 != 0)
            {
                appendSingle(playlist, "en");
                appendNumber(playlist, aantalSeconden % 60);
                appendSingle(playlist, "tijd_seconden");
            }
        }
    }

    private void appendMinuten(List<String> playlist, int aantalSeconden)
    {
        int aantalMinuten = aantalSeconden / 60;

        // Hours split off only above 60 minutes: 3600 s uses the 60-minute clip, 3900 s gives 1
        // uur, 5 minuten, and 7200 s gives 2 uren, 0 minuten.
        if (aantalMinuten > 60)
        {
            int aantalUur = aantalSeconden / 60 / 60;

            appendNumber(playlist, aantalUur);
            appendSingle(playlist, aantalUur == 1 ? "tijd_uur" : "tijd_uren");

            aantalMinuten = (aantalSeconden % 3600) / 60;
        }

        // 30, 45 and 60 minutes have their own clips, also after hours were removed.
        if (aantalMinuten == 30 || aantalMinuten == 45 || aantalMinuten == 60)
            appendSingle(playlist, "tijd_minuten_" + aantalMinuten);
        else
        {
            appendNumber(playlist, aantalMinuten);
            appendSingle(playlist, "tijd_minuten");
        }
    }

    private void appendUur(List<String> playlist, int aantalSeconden)
    {
        int aantalMinuten = aantalSeconden / 60;

        int aantalUur = aantalSeconden / 60 / 60;
        if (aantalMinuten == 60)
            appendSingle(playlist, "tijd_minuten_" + aantalMinuten);
        else
        {
            appendNumber(playlist, aantalUur);
            appendSingle(playlist, aantalUur == 1 ? "tijd_uur" : "tijd_uren");
        }
    }

    public void appendSingle(List<String> playlist, final String sound)
    {
        playlist.add("audiocoaching/" + getActor() + "/" + sound + ".mp3");
    }

    public void appendMultiple(List<String> playlist, final String... sounds)
    {
        for (String sound : sounds)
        {
            appendSingle(playlist, sound);
        }
    }
}

/*
 * Gathers one user's statistics into a single object. It holds a profile summary, a single time
 * plus a list of times (both as TijdSamenvatting from this package), distance records, per-period
 * figures, registrations and group trainings. All of these are public fields filled from outside;
 * the class holds no logic.
 */
package nl.sybelix.common.api.models;

import java.util.Date;
import java.util.List;

public class StatistiekenVoorGebruikerModel {
    public GebuikerSamenvatting Samenvatting;
    public TijdSamenvatting Tijd;
    public List<AfstandPr> Records;
    public List<TijdSamenvatting> Tijden;
    public List<StatistiekenVoorPeriode> Statistieken;
    public List<InschrijvingSamenvatting> Inschrijvingen;
    public List<GroepsTrainingSamenvatting> GroepsTrainingen;

    /**
     * Like the other summaries, this one keeps both a Date and a Datum text; nothing here keeps
     * the two consistent.
     */
    public class GroepsTrainingSamenvatting {
        public int Id;
        public Date Date;
        public String Datum;
        public String Titel;
    }

    public class InschrijvingSamenvatting {
        public int Id;
        public Date Date;
        public String Datum;
        public String Titel;
        public int WeekInPlan;
        public boolean IsCompleted;
    }

    public class StatistiekenVoorPeriode {
        public String Afstand;
        public String Periode;
    }

    /**
     * A record keeps its time both as display text (Tijd) and as a number of seconds
     * (TijdInSecondes), and its distance in meters.
     */
    public class AfstandPr {
        public String Afstand;
        public String Tijd;
        public int TijdInSecondes;
        public int AfstandInMeters;
        public Date Date;
        public String Datum;
    }

    public class GebuikerSamenvatting {
        public String Naam;
        public String Username;
        public String ProfielUrl;
        public String ProfielMobielUrl;
        /**
         * Counts are whole ints, so kilometers are not fractional here; duration and average speed
         * arrive as ready-made display text.
         */
        public int AantalTijden;
        public int AantalKilometers;
        public String TijdsDuurForDisplay;
        public String GemiddeldeSnelheidForDisplay;
    }
}

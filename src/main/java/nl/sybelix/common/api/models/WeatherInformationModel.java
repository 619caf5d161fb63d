/*
 * Gathers weather data: four summary fields of one shape, each with boxed numbers that may be
 * null, plus a list of timed entries with chance and intensity. The Weather enum numbers nine
 * conditions from 1 to 9.
 */
package nl.sybelix.common.api.models;

import java.util.Date;
import java.util.List;

public class WeatherInformationModel {
    public WeersinformatieSamenvatting Nu;
    public WeersinformatieSamenvatting Vandaag;
    public WeersinformatieSamenvatting Morgen;
    public WeersinformatieSamenvatting Overmorgen;
    public List<NeerslagSamenvatting> Neerslag;

    public class WeersinformatieSamenvatting {
        public Integer Temperatuur;
        public Integer TemperatuurMin;
        public Integer TemperatuurMax;
        public Integer WindsnelheidBeaufort;
        public String WindrichtingForDisplay;
        public Integer Windrichting;
        public String Weer;
        public Integer WeerType;
        public Integer Weercijfer;
        public String WeercijferUitleg;
        public Integer NeerslagKans;
        public Integer NeerslagIntensiteit;
    }

    /**
     * Unlike the enums in the other models, this one has no SerializedName annotations, so Gson
     * maps it by constant name. The numbers in value are reachable only from Java code.
     */
    public static enum Weather {
        SUNNY(1),
        SLIGHTLY_OVERCAST(2),
        CLOUDED(3),
        RAINY(4),
        THUNDER(5),
        SNOW(6),
        HAIL(7),
        FOG(8),
        WINDY(9);

        public final int value;
        Weather(int v) { this.value = v; }
    }


    /**
     * Each entry pairs a Date with its display text; Kans and Intensiteit are boxed and may be
     * null.
     */
    public class NeerslagSamenvatting {
        public Date Tijdstip;
        public String TijdstipForDisplay;
        public Integer Kans;
        public Integer Intensiteit;
    }
}

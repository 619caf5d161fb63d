package nl.sybelix.common.api.models;

/**
 * One exercise of an interval training, as listed in an InschrijvingModel and as posted to
 * IntervaltrainingOpslaan.
 */
public class OefeningSamenvatting {
    public String Titel;
    public int DuurInSecondes;
    /**
     * Plan time of the start, intensity and kind: they travel on to the workout screen, which
     * reads the exercises as nl.jalnedex.core.activity.InschrijvingOefening.
     */
    public int StartTijdInSecondes;
    public int Intensiteit;
    public int Type;
}

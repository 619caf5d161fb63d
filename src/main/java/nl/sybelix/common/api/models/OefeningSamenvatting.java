package nl.sybelix.common.api.models;

/**
 * One exercise of an interval training, as listed in an InschrijvingModel and as posted to
 * IntervaltrainingOpslaan.
 */
public class OefeningSamenvatting {
    public String Titel;
    public int StartTijdInSecondes;
    public int DuurInSecondes;
    public int Intensiteit;
}

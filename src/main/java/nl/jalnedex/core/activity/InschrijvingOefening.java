package nl.jalnedex.core.activity;

import nl.jalnedex.core.BaseApplication;

/**
 * One exercise of a training-plan workout, in plan time (seconds from the start).
 */
public class InschrijvingOefening {
    public String Titel;
    public int StartTijdInSecondes;
    public int DuurInSecondes;
    public int Intensiteit;
    public int Type;

    /**
     * The title with the app's placeholders ({NaamMetNl}, {Domein}) filled in.
     */
    public String oefeningForDisplay(BaseApplication app) {
        return Titel == null ? "" : app.fixActiviteit(Titel);
    }
}

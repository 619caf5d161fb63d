package nl.jalnedex.core.activity;

import java.util.ArrayList;

import nl.sybelix.common.api.models.fundrunner.FundrunnerSummary;

/**
 * What the running workout is set up for: a route, a training-plan workout with exercises, or a
 * target (Doel). Read from the API and from the "key_inschrijving" JSON with Gson, so the field
 * names are the JSON names.
 */
public class Inschrijving {
    /**
     * The target kind: 0 distance in a time, 1 distance, 2 time, 3 speed, 4 calories, 6 heart-rate
     * zone, 7 running-game tile; -1 for none.
     */
    private int Doel = -1;

    public String Titel;
    public int AfstandInMeters;
    public int StreeftijdInSecondes;
    /**
     * In km/h.
     */
    public float DoelSnelheid;
    public int DoelKcal;
    public int DoelHartslagZone;
    public int DoelHardloopspelTegelId;
    public String DoelHardloopspelTegel;
    public boolean DoelHardloopspelFixedTegelId;
    public Integer ParcoursId;
    public Integer TrainingId;
    public Integer TijdId;
    public String RoutePathEncoded;
    public ArrayList<InschrijvingOefening> Oefeningen = new ArrayList<>();
    public FundrunnerSummary FundrunnerSummary = new FundrunnerSummary();

    public int getDoel() {
        return Doel;
    }

    public void setDoel(int doel) {
        Doel = doel;
    }

    public boolean hasDoel() {
        return Doel != -1;
    }

    public void clearDoel() {
        Doel = -1;
    }

    public boolean hasOefeningen() {
        return Oefeningen != null && !Oefeningen.isEmpty();
    }

    public boolean hasRoute() {
        return RoutePathEncoded != null && RoutePathEncoded.length() > 0;
    }

    /**
     * The expected finish time over AfstandInMeters at the pace so far; before any distance is
     * covered, the target time.
     */
    public int getStreefEindTijd(RunData runData) {
        int distance = runData.getDistance();
        if (distance <= 0)
            return StreeftijdInSecondes;
        return Math.round((float) runData.getRunningTime() * AfstandInMeters / distance);
    }
}

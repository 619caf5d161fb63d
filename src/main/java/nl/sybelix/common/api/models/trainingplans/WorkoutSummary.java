/*
 * Serializable value for one planned workout: its date, an int type, a text summary and a phase,
 * where the PHASE_ constants name three phases.
 */
package nl.sybelix.common.api.models.trainingplans;

import java.io.Serializable;
import java.util.Date;

public class WorkoutSummary implements Serializable {

    public static final int PHASE_IMPROVE_PERFORMANCE = 1;
    public static final int PHASE_INCREASE_SPEED = 2;
    public static final int PHASE_RACE_PREPARATION = 3;

    public Date Date;
    public Integer Type = 0;
    public String Summary;
    public Integer Phase = 0;

    public WorkoutSummary(Date date, int type, String summary, Integer phase) {

        this.Date = date;
        this.Type = type;
        this.Summary = summary;
        // A null phase is stored as null and replaces the 0 default; type is an int, so it can
        // never be null.
        this.Phase = phase;
    }
}

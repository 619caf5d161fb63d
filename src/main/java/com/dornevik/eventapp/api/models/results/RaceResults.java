package com.dornevik.eventapp.api.models.results;

import java.util.List;

/**
 * The results of one race, ordered by OverallPosition. Results is mutable: ResultsAdapter inserts
 * followed participants into it.
 */
public class RaceResults {
    public Integer RaceId;
    public String RaceName;
    /**
     * The race's results page, opened from its section header.
     */
    public String ResultsUrl;
    public List<ParticipantResult> Results;
}

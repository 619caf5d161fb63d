/*
 * Personal results answer: one flat list of participant results.
 */
package com.dornevik.eventapp.api.models.results;

import java.util.List;

public class GetPersonalResultsResponse {
    public List<ParticipantResult> Results;
}

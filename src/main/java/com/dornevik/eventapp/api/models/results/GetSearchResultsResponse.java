/*
 * Search answer: participant results grouped per race, without a page link.
 */
package com.dornevik.eventapp.api.models.results;

import java.util.List;

public class GetSearchResultsResponse {
    public List<RaceResults> RaceResults;
}

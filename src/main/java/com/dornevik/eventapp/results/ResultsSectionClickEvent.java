/*
 * Bus event carrying a results page url for ResultsFragment to open.
 */
package com.dornevik.eventapp.results;

public class ResultsSectionClickEvent {
    public final String url;

    public ResultsSectionClickEvent(String resultsUrl) {
        url = resultsUrl;
    }
}

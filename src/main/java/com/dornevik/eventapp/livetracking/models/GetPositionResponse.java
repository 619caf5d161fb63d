package com.dornevik.eventapp.livetracking.models;

import java.util.List;

/**
 * Answer of the position call, and of the event status call, which fills only hasVideo and
 * videoUrl.
 */
public class GetPositionResponse {
    public List<LiveRacePosition> LiveRacePositions;
    /**
     * A status message for the overview, or null.
     */
    public String status;
    public boolean hasVideo;
    public String videoUrl;
}

/*
 * A named point some metres from the start, with its positions.
 */
package com.dornevik.eventapp.api.models.leaderboards;

import java.util.List;

public class LeaderboardTimeline {
    public String Name;
    public int DistanceFromStartInMeters;
    public List<LeaderboardPosition> Positions;
}

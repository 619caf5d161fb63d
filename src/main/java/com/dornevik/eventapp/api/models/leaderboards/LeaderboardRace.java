/*
 * One race on a leaderboard, with total distance and its timelines.
 */
package com.dornevik.eventapp.api.models.leaderboards;

public class LeaderboardRace {
    public int RaceId;
    public String RaceName;
    public int TotalDistanceInM;
    public LeaderboardTimeline[] Timelines;
}

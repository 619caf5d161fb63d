/*
 * Describes one leaderboard: id, name, size, live flag, category and race.
 */
package com.dornevik.eventapp.api.models.leaderboards;

public class LeaderboardDefinition {
    public long Id;
    public String Name;
    public int Size;
    public boolean IsLive;
    /**
     * Gender is an Integer, so it can be null.
     */
    public Integer Gender;
    public String Category;
    public int RaceId;
}

/*
 * One event's leaderboard: event id and name, a display mode and the races it covers, with
 * LeaderboardMode naming the mode numbers.
 */
package com.dornevik.eventapp.api.models.leaderboards;

public class Leaderboard {

    public enum LeaderboardMode {
        Simplified(0),
        GroupedPerTimeline(1);

        private final int value;

        LeaderboardMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public int EventId;
    public String EventName;
    /**
     * Kept as a raw int, so it is matched against LeaderboardMode.getValue(), e.g. 1 for
     * GroupedPerTimeline.
     */
    public int DisplayMode;
    public LeaderboardRace[] Races;
}

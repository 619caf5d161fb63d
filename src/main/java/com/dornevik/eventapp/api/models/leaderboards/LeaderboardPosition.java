/*
 * One row on a leaderboard timeline: rank, registration, time and gap in seconds, passing time,
 * chip code and last timeline name, or a section header when isSection is set.
 */
package com.dornevik.eventapp.api.models.leaderboards;

import com.dornevik.eventapp.api.models.Registration;

import java.math.BigDecimal;
import java.util.Date;

public class LeaderboardPosition {

    public static final int SECTION = 0;
    public static final int ITEM = 1;

    public int Rank;

    public Registration Registration;

    public BigDecimal TimeInS;

    public BigDecimal DiffInS;

    public boolean NotYetPassed;

    public Date PassingTime;

    public boolean isSection;

    public String LastTimelineName;

    public String ChipCode;

    /**
     * Turns isSection into SECTION (0) or ITEM (1), so headers and entries in one list get
     * separate view types.
     */
    public int getItemType() {
        return isSection ? LeaderboardPosition.SECTION : LeaderboardPosition.ITEM;
    }
}

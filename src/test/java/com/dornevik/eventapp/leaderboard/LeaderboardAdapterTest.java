/*
 * Unit test of LeaderboardAdapter that uses plain Robolectric with only the application context.
 * The helpers build a LeaderboardTimeline from hand-made positions, setData gives it to the
 * adapter with a display mode, and the test reads section flags from getItem and texts from the
 * rows that getView inflates. Three cases run on one adapter: grouped per timeline, simplified
 * with some runners not yet passed, and simplified with everyone past. Each setData must therefore
 * replace the earlier rows rather than add to them.
 */
package com.dornevik.eventapp.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.api.models.leaderboards.Leaderboard;
import com.dornevik.eventapp.api.models.leaderboards.LeaderboardPosition;
import com.dornevik.eventapp.api.models.leaderboards.LeaderboardTimeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;

import nl.jalnedex.projectx.events.R;

/** The leaderboard rows: section headers per display mode and the times shown. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardAdapterTest {

    @Test
    public void sectionsFollowTheDisplayModeAndTimesReadRight() {
        LeaderboardAdapter adapter = new LeaderboardAdapter(RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // grouped: one header before each run of the same last timeline
        LeaderboardTimeline grouped = timeline(10000, position(1, "10 km", false, 3590, null),
                position(2, "10 km", false, 3602.9, 12.9), position(3, "5 km", false, 3700, 110));
        adapter.setData(Leaderboard.LeaderboardMode.GroupedPerTimeline.getValue(), grouped);
        // Three positions plus two headers: positions 1 and 2 share "10 km" and position 3 starts
        // a run of "5 km", giving header, 1, 2, header, 3.
        assertEquals(5, adapter.getCount());
        assertTrue(adapter.getItem(0).isSection);
        assertEquals("10 km", text(adapter.getView(0, null, parent), R.id.leaderboard_list_section_text));
        assertFalse(adapter.getItem(1).isSection);
        assertTrue(adapter.getItem(3).isSection);
        assertEquals("5 km", text(adapter.getView(3, null, parent), R.id.leaderboard_list_section_text));
        // the leader shows its own time (under an hour: minutes and seconds), the others the gap
        assertEquals("59:50", text(adapter.getView(1, null, parent), R.id.leaderboard_list_time));
        // The second runner shows its 12.9 s gap as "+00:12", so the fraction does not round the
        // seconds up.
        assertEquals("+00:12", text(adapter.getView(2, null, parent), R.id.leaderboard_list_time));
        // Built from the Bibtag and CountryCode that position sets.
        assertEquals("Bib: 2 • NL", text(adapter.getView(2, null, parent), R.id.leaderboard_list_description));

        // simplified: a single header before the first participant who has not passed yet
        LeaderboardTimeline simplified = timeline(21100, position(1, "Half", false, 7190, null),
                position(2, "10 km", true, 3000, 30), position(3, "5 km", true, 1500, 60));
        adapter.setData(Leaderboard.LeaderboardMode.Simplified.getValue(), simplified);
        // Only positions 2 and 3 are marked not yet passed, so a single header goes before index
        // 1: runner 1, header, runner 2, runner 3.
        assertEquals(4, adapter.getCount());
        // 7190 s is 1 h 59 min 50 s; from one hour up, the hours are shown with two digits.
        assertEquals("01:59:50", text(adapter.getView(0, null, parent), R.id.leaderboard_list_time));
        assertTrue(adapter.getItem(1).isSection);
        // Only the start of the header text is compared, against the timeline set up with 21100 m.
        assertTrue(text(adapter.getView(1, null, parent), R.id.leaderboard_list_section_text).startsWith("Not yet passed 21"));

        // simplified with everybody past the timeline: no header
        adapter.setData(Leaderboard.LeaderboardMode.Simplified.getValue(), timeline(21100, position(1, "Half", false, 4000, null)));
        // One runner who has passed: one row and no header.
        assertEquals(1, adapter.getCount());
        assertFalse(adapter.getItem(0).isSection);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static LeaderboardTimeline timeline(int meters, LeaderboardPosition... positions) {
        LeaderboardTimeline t = new LeaderboardTimeline();
        t.DistanceFromStartInMeters = meters;
        t.Positions = new ArrayList<>();
        for (LeaderboardPosition p : positions) t.Positions.add(p);
        return t;
    }

    private static LeaderboardPosition position(int rank, String lastTimeline, boolean notYetPassed, double time, Number diff) {
        LeaderboardPosition p = new LeaderboardPosition();
        p.Rank = rank;
        p.LastTimelineName = lastTimeline;
        p.NotYetPassed = notYetPassed;
        p.TimeInS = BigDecimal.valueOf(time);
        // diff is a Number so callers can pass whole or decimal seconds; going through toString
        // keeps 12.9 as exactly that decimal, and null stays null for the leader, who has no gap.
        p.DiffInS = diff == null ? null : new BigDecimal(diff.toString());
        p.Registration = new Registration();
        // Name, bib and country come from the rank, so rows can be told apart and the description
        // reads "Bib: <rank> • NL".
        p.Registration.DisplayName = "Runner " + rank;
        p.Registration.Bibtag = String.valueOf(rank);
        p.Registration.CountryCode = "NL";
        return p;
    }
}

/*
 * Builds two race sections in a SeparatedResultsListAdapter and inserts followed participants'
 * results into them, then checks the flattened list: each section's header comes first, followed
 * by its rows in OverallPosition order. insert puts a result into the section of its race at its
 * position, and leaves out a bib that section already holds and a race with no section. Rows are
 * then rendered with getView to check where the position gap marker shows.
 */
package com.dornevik.eventapp.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.api.models.results.ParticipantResult;
import com.dornevik.eventapp.api.models.results.RaceResults;
import com.dornevik.eventapp.ui.adapters.SeparatedResultsListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import nl.jalnedex.projectx.events.R;

/** Followed participants' results merged into the overall sections, as ResultsFragment does. */
@RunWith(RobolectricTestRunner.class)
public class ResultsAdapterTest {

    @Test
    public void followedResultsGoToTheirRaceInPositionOrderOnce() {
        Context context = RuntimeEnvironment.getApplication();
        RaceResults marathon = race(101, result(101, 1, "11"), result(101, 2, "48"), result(101, 5, "159"));
        RaceResults tenK = race(102, result(102, 1, "2001"), result(102, 2, "2014"));
        SeparatedResultsListAdapter adapter = new SeparatedResultsListAdapter(context);
        adapter.addSection(marathon, new ResultsAdapter(context, marathon));
        adapter.addSection(tenK, new ResultsAdapter(context, tenK));

        ParticipantResult fourth = result(101, 4, "122");
        adapter.insert(fourth);                      // between 2 and 5
        adapter.insert(result(101, 4, "122"));       // the same bib again: left out
        adapter.insert(result(102, 3, "2027"));      // the 10 km's own section
        ParticipantResult last = result(101, 9, "566");
        adapter.insert(last);                        // past the end
        adapter.insert(result(103, 1, "3001"));      // a race without a section: left out

        // Two headers, five marathon rows (3 given plus positions 4 and 9) and three 10 km rows (2
        // given plus position 3) make 10.
        assertEquals(2 + 5 + 3, adapter.getCount());
        // Index map: 0 marathon header, 1 to 5 positions 1, 2, 4, 5, 9; 6 10 km header, 7 to 9
        // positions 1, 2, 3.
        assertSame(marathon, adapter.getItem(0));
        assertSame(fourth, adapter.getItem(3));
        assertSame(last, adapter.getItem(5));
        assertSame(tenK, adapter.getItem(6));
        assertEquals("2027", ((ParticipantResult) adapter.getItem(9)).Registration.Bibtag);

        // the gap marker shows where positions were skipped (2 → 4, 5 → 9) and nowhere else
        FrameLayout parent = new FrameLayout(context);
        // Row 2 is position 2 after 1, no gap; row 3 is 4 after 2, gap; row 4 is 5 after 4, none;
        // row 5 is 9 after 5, gap; row 9 is 3 after 2 and row 7 is a section's first row, so
        // neither shows the marker.
        assertEquals(View.GONE, gap(adapter.getView(2, null, parent)));
        assertEquals(View.VISIBLE, gap(adapter.getView(3, null, parent)));
        assertEquals(View.GONE, gap(adapter.getView(4, null, parent)));
        assertEquals(View.VISIBLE, gap(adapter.getView(5, null, parent)));
        assertEquals(View.GONE, gap(adapter.getView(9, null, parent)));
        assertEquals(View.GONE, gap(adapter.getView(7, null, parent)));
    }

    /**
     * Expects every result row layout to contain the marker view.
     */
    private static int gap(View row) {
        return row.findViewById(R.id.position_gap_indicator).getVisibility();
    }

    private static RaceResults race(int id, ParticipantResult... results) {
        RaceResults race = new RaceResults();
        race.RaceId = id;
        race.RaceName = "Race " + id;
        race.Results = new ArrayList<>();
        for (ParticipantResult r : results) race.Results.add(r);
        return race;
    }

    /**
     * Each result is valid, with a display time built from its position (position 4 gives
     * "1:00:04") and a display name built from its bib.
     */
    private static ParticipantResult result(int raceId, int position, String bib) {
        ParticipantResult r = new ParticipantResult();
        r.RaceId = raceId;
        r.OverallPosition = position;
        r.DisplayTime = "1:00:0" + position;
        r.Validity = ParticipantResult.ValidityStatus.Ok;
        r.Registration = new Registration();
        r.Registration.Bibtag = bib;
        r.Registration.DisplayName = "Runner " + bib;
        return r;
    }
}

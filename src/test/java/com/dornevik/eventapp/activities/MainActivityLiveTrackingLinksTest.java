/*
 * These tests check two ways into live tracking on MainActivity, both built on LiveTestBase
 * helpers such as tracked, followedOnServer, current and settle. A browsable link carrying several
 * chipcode query values must resolve to the app's launcher activity. It must also make the app
 * track and follow each participant on the server and show them on a single overview that pause
 * and resume do not duplicate. A new intent marking the bib-claim wizard as completed, with an
 * external id, must bring the already open activity to that participant's detail page. The
 * participant followed during the claim step is shown there as followed.
 */
package com.dornevik.eventapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.livetracking.LiveTestBase;
import com.dornevik.eventapp.livetracking.fragments.LiveTrackingOverviewFragment;
import com.dornevik.eventapp.livetracking.fragments.ParticipantDetailFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import nl.jalnedex.projectx.events.R;

public class MainActivityLiveTrackingLinksTest extends LiveTestBase {

    @Test
    public void aSharedChipcodeLinkFollowsThoseParticipantsOnTheOverview() throws Exception {
        // One link with two chipcode values; the test expects two participants from it.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://127.0.0.1:8732/event/1001/livetracking?chipcode=VBWGSY&chipcode=GJB3DT")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The link opens the app: its launcher activity takes it.
        List<ResolveInfo> takers = EventApp.getApp().getPackageManager().queryIntentActivities(link, PackageManager.MATCH_DEFAULT_ONLY);
        // Exactly one activity in the manifest takes the browsable link.
        assertEquals(1, takers.size());
        assertEquals(nl.dornevik.projectx.events.activities.MainActivity.class.getName(), takers.get(0).activityInfo.name);
        ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(nl.dornevik.projectx.events.activities.MainActivity.class, link).setup();
        MainActivity activity = controller.get();
        waitFor(() -> tracked().size() == 2);
        // Each follow call goes out after its participant is in the list: let both land.
        String caller = "uniqueDeviceId=" + EventApp.getApp().getDeviceGuid();
        // The count comes from splitting with limit -1, which keeps trailing empty parts, so n
        // occurrences of "ExternalId" give n + 1 parts. For example, two ids give three parts and
        // a count of 2.
        waitFor(() -> followedOnServer(caller).split("\"ExternalId\"", -1).length - 1 == 2);
        String server = followedOnServer(caller);
        assertTrue(server, server.contains("\"P10002\"") && server.contains("\"P10030\""));

        // The link opens exactly one overview fragment.
        assertEquals(1, overviews(activity));
        LiveTrackingOverviewFragment overview = (LiveTrackingOverviewFragment) current(activity);
        RecyclerView list = overview.getView().findViewById(R.id.live_tracking_overview_list);
        runUntil(() -> texts(list).contains("Mila de Wit") && texts(list).contains("Sanne Koster"));
        String triathlete = texts(row(list, "Mila de Wit"));
        assertTrue(triathlete, triathlete.contains("Expected finish at"));
        // A multi-sport row counts the current leg, not the whole course.
        assertFalse(triathlete, triathlete.contains("of 25.8 km"));
        // A single-sport row counts distance against the full 42.2 km course.
        assertTrue(texts(row(list, "Sanne Koster")).contains("km of 42.2 km"));

        // Pausing and resuming must not process the link's intent again; the same overview
        // instance stays current.
        controller.pause().resume();
        settle();
        assertEquals("the link is handled once", 1, overviews(activity));
        assertEquals(overview, current(activity));
    }

    @Test
    public void theBibClaimWizardReturnsToTheClaimedParticipant() throws Exception {
        // The wizard flow expects a logged-in user.
        logIn();
        followedEarlier("P10005"); // the claim step followed the participant
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        settle();

        // REORDER_TO_FRONT plus the two extras are what the activity reads when the wizard hands
        // control back.
        Intent done = new Intent(activity, MainActivity.class).putExtra("wizardcompleted", true).putExtra("externalId", "P10005")
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Robolectric delivers the new intent to the existing instance, between pause and resume
        // as Android does.
        controller.pause().newIntent(done).resume();
        waitFor(() -> current(activity) instanceof ParticipantDetailFragment);
        // The detail view is laid out again on each poll so that loaded content is included in its
        // texts.
        waitFor(() -> { layout(current(activity).getView()); return texts(current(activity).getView()).contains("Taking part in Marathon"); });
        String detail = texts(current(activity).getView());
        // The detail begins with the initials, the name and the bib line, in that order.
        assertTrue(detail, detail.startsWith("NP\nNoor Postma\nBib 159 NL\n"));
        assertTrue(detail, detail.contains("Following\n"));
    }

    /**
     * Counts every LiveTrackingOverviewFragment attached to the activity, so a duplicate opened
     * for the same link shows up as 2.
     */
    private static int overviews(MainActivity activity) {
        int n = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LiveTrackingOverviewFragment) n++;
        }
        return n;
    }
}

/*
 * Tests releasing a claimed bib from the own-participant detail screen, dropping it through the
 * app's logout, and claiming a second bib afterwards. Each test starts from claimAndOpenOwnDetail
 * in OwnBibCardsTestBase, which leaves MainActivity on the own detail for event 1001. The tests
 * then check three things: the local claim kept by BibClaimManager, the detail's views, and what
 * StubApiServer answers when a second device tries the same bib. connectFromAnotherPhone posts to
 * the server directly over HTTP, so its answer reflects the server's state and not anything the
 * app holds.
 */
package com.dornevik.eventapp.livetracking.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.bibclaim.BibClaimActivity;
import com.dornevik.eventapp.bibclaim.BibClaimManager;
import com.dornevik.eventapp.bibclaim.BibClaimSteps;
import com.dornevik.eventapp.livetracking.fragments.LiveTrackingOverviewFragment;
import com.dornevik.eventapp.livetracking.fragments.ParticipantDetailFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import stubs.api.StubApiServer;

public class UnconnectBibCardTest extends OwnBibCardsTestBase {

    /**
     * Own detail → "Disconnect bib": the stand-in releases the bib (another phone can claim it
     * now), the app's claim is cleared and the detail drops the own-bib cards and buttons.
     */
    @Test
    public void disconnectReleasesTheBib() throws Exception {
        // The claim takes bib, birth year, month and day; connectFromAnotherPhone takes the same
        // date as one yyyy-MM-dd string, here "1978-10-15".
        MainActivity activity = claimAndOpenOwnDetail("85", 1978, 10, 15);
        View detail = current(activity).getView();
        // While this phone holds the claim, a second device's attempt answers with "Status":7; the
        // same call at the end of the test must answer "IsOk":true instead.
        assertTrue(connectFromAnotherPhone("85", "1978-10-15").contains("\"Status\":7"));

        detail.findViewById(R.id.participant_activity_unconnectbib_button).performClick();
        // The release is asynchronous, so the test polls until the stored claim for event 1001 is
        // gone before looking at the view.
        waitFor(() -> BibClaimManager.getBibClaim(activity, 1001) == null);
        assertEquals("", BibClaimManager.getParticipantExternalId(activity, 1001));
        // The detail view captured before the click is reused. The disconnect button and the
        // race-start card are removed from it, so findViewById returns null, while the
        // participants' button bar stays in the layout but is set to GONE.
        assertNull(detail.findViewById(R.id.participant_activity_unconnectbib_button));
        assertNull(detail.findViewById(R.id.timing_card_race_start_button));
        assertEquals(View.GONE, detail.findViewById(R.id.participant_detail_fragment_buttons_participants).getVisibility());
        assertTrue(connectFromAnotherPhone("85", "1978-10-15").contains("\"IsOk\":true"));
    }

    /** Logging out drops the claim on the phone only, and stops following the own bib. */
    @Test
    public void logoutClearsTheClaimLocally() throws Exception {
        MainActivity activity = claimAndOpenOwnDetail("122", 1988, 9, 16);
        // Bib 122 belongs to registration P10004 in the server's data, so the claim also makes the
        // app follow that participant.
        assertTrue(EventApp.getApp().getLiveTrackingManager().isBeingTracked("P10004"));
        EventApp.getApp().logout();
        assertNull(BibClaimManager.getBibClaim(activity, 1001));
        assertFalse(EventApp.getApp().getLiveTrackingManager().isBeingTracked("P10004"));
        // Logout only clears the phone's side: another device still gets the same "Status":7
        // answer as before a disconnect.
        assertTrue(connectFromAnotherPhone("122", "1988-09-16").contains("\"Status\":7"));
    }

    /** Claim, release, claim another bib: the wizard's end and then home's "Start race" each show the new bib's own detail. */
    @Test
    public void aSecondClaimShowsTheNewBibsOwnDetail() throws Exception {
        MainActivity activity = claimAndOpenOwnDetail("85", 1978, 10, 15);
        current(activity).getView().findViewById(R.id.participant_activity_unconnectbib_button).performClick();
        waitFor(() -> BibClaimManager.getBibClaim(activity, 1001) == null);
        // After the release the test returns to the overview, so the wizard's result later lands
        // on a known screen.
        activity.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        waitFor(() -> current(activity) instanceof LiveTrackingOverviewFragment);

        // main is driven with ActivityController calls: it is paused and stopped as when the
        // separately built wizard activity comes to the front.
        main.pause().stop();
        BibClaimActivity wizard = Robolectric.buildActivity(BibClaimActivity.class).setup().get();
        BibClaimSteps.enterBibAndBirthDate(wizard, "122", 1988, 9, 16);
        // The GPS switch appearing marks that the wizard has moved past the bib and birth-date
        // step.
        waitFor(() -> wizard.findViewById(R.id.race_onboarding_gps_switch) != null);
        wizard.findViewById(R.id.race_onboarding_bib_next_button).performClick();
        waitFor(() -> wizard.findViewById(R.id.race_onboarding_done_button) != null);
        // Earlier started intents are cleared so that getNextStartedActivity below returns the one
        // launched by the done button.
        shadowOf(wizard).clearNextStartedActivities();
        wizard.findViewById(R.id.race_onboarding_done_button).performClick();
        // The wizard's started intent is delivered to the stopped MainActivity with newIntent,
        // then the activity is restarted and resumed, as when an existing activity is brought back
        // to the front.
        main.newIntent(shadowOf(wizard).getNextStartedActivity()).restart().resume();
        waitFor(() -> ownDetailOf(activity, "Jens Smit"));

        activity.MenuItemSelected(Navigation.MenuItems.EventInformation);
        // The call-to-action button may exist before it is shown, so the wait checks both that it
        // is present and that it is visible.
        waitFor(() -> activity.findViewById(R.id.main_cta_button) != null && activity.findViewById(R.id.main_cta_button).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.main_cta_button).performClick();
        waitFor(() -> ownDetailOf(activity, "Jens Smit"));
    }

    /**
     * True only for a ParticipantDetailFragment whose view has the disconnect button, which the
     * own-bib detail carries, and whose name text equals name. Any other fragment gives a null
     * view and false, so waitFor can poll it while navigation is still under way.
     */
    private static boolean ownDetailOf(MainActivity activity, String name) {
        View detail = current(activity) instanceof ParticipantDetailFragment ? current(activity).getView() : null;
        return detail != null && detail.findViewById(R.id.participant_activity_unconnectbib_button) != null
                && name.contentEquals(((TextView) detail.findViewById(R.id.live_tracking_detail_name)).getText());
    }

    /**
     * Posts a connectbib request for event 1001 to StubApiServer's default port with a fixed
     * device id that is not the app's, and returns the body decoded as UTF-8.
     * HttpURLConnection.getInputStream throws IOException on an HTTP error status, so both of the
     * answers checked above must come back with a success code.
     */
    private static String connectFromAnotherPhone(String bib, String birthDate) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubApiServer.DEFAULT_PORT
                + "/event/connectbib/1001?bib=" + bib + "&birthdate=" + birthDate + "&uniqueDeviceId=another-phone").openConnection();
        c.setRequestMethod("POST");
        // The connection is made when the input stream is opened; try-with-resources closes the
        // stream after readAllBytes has read it to the end.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

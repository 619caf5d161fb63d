package com.dornevik.eventapp.livetracking.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.bibclaim.BibClaimManager;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import nl.jalnedex.projectx.events.R;
import stubs.api.StubApiServer;

public class UnconnectBibCardTest extends OwnBibCardsTestBase {

    /**
     * Own detail → "Disconnect bib": the stand-in releases the bib (another phone can claim it
     * now), the app's claim is cleared and the detail drops the own-bib cards and buttons.
     */
    @Test
    public void disconnectReleasesTheBib() throws Exception {
        MainActivity activity = claimAndOpenOwnDetail("85", 1978, 10, 15);
        View detail = current(activity).getView();
        assertTrue(connectFromAnotherPhone("85", "1978-10-15").contains("\"Status\":7"));

        detail.findViewById(R.id.participant_activity_unconnectbib_button).performClick();
        waitFor(() -> BibClaimManager.getBibClaim(activity, 1001) == null);
        assertEquals("", BibClaimManager.getParticipantExternalId(activity, 1001));
        assertNull(detail.findViewById(R.id.participant_activity_unconnectbib_button));
        assertNull(detail.findViewById(R.id.timing_card_race_start_button));
        assertEquals(View.GONE, detail.findViewById(R.id.participant_detail_fragment_buttons_participants).getVisibility());
        assertTrue(connectFromAnotherPhone("85", "1978-10-15").contains("\"IsOk\":true"));
    }

    /** Logging out drops the claim on the phone only, and stops following the own bib. */
    @Test
    public void logoutClearsTheClaimLocally() throws Exception {
        MainActivity activity = claimAndOpenOwnDetail("122", 1988, 9, 16);
        assertTrue(EventApp.getApp().getLiveTrackingManager().isBeingTracked("P10004"));
        EventApp.getApp().logout();
        assertNull(BibClaimManager.getBibClaim(activity, 1001));
        assertFalse(EventApp.getApp().getLiveTrackingManager().isBeingTracked("P10004"));
        assertTrue(connectFromAnotherPhone("122", "1988-09-16").contains("\"Status\":7"));
    }

    private static String connectFromAnotherPhone(String bib, String birthDate) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubApiServer.DEFAULT_PORT
                + "/event/connectbib/1001?bib=" + bib + "&birthdate=" + birthDate + "&uniqueDeviceId=another-phone").openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

/*
 * Walks the bib claim wizard end to end against a stub API server. From the live tracking
 * overview, a logged-out user is sent through login into BibClaimActivity, whose three steps claim
 * a bib, ask for location permission and offer social sharing. Claims are read back through
 * BibClaimManager for event 1001. Network answers arrive off the main thread, so each step is
 * awaited with waitFor. The @Before hook clears sticky EventBus events and the track-me flag, so
 * that one test's wizard state does not steer the next.
 */
package com.dornevik.eventapp.bibclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.livetracking.fragments.LiveTrackingOverviewFragment;
import com.dornevik.eventapp.livetracking.fragments.ParticipantDetailFragment;
import com.dornevik.eventapp.livetracking.models.BibClaim;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.fragments.BrowserDialog;
import stubs.api.StandInRecords;
import stubs.api.StubApiServer;

public class BibClaimActivityTest extends AppTestBase {

    @Before
    public void freshState() {
        // Sticky events would be delivered again to subscribers that register in a later test, so
        // they are dropped first.
        EventBus.getDefault().removeAllStickyEvents();
        // Clears any stored track-me request, so each flow starts as if none were pending.
        BibClaimManager.clearTrackMe(RuntimeEnvironment.getApplication());
    }

    /**
     * Live tracking → "track me" asks for a login, then opens the wizard: a wrong birth date is
     * refused with the code's message, the right one claims bib 48, the GPS step asks for the
     * location permission, the social step ends the wizard and the app shows the runner's own
     * detail, followed in the overview.
     */
    @Test
    public void trackMeClaimsTheBibThroughTheWizard() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        activity.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        // Fragment switches are committed asynchronously, so the test waits for the overview
        // fragment to be in the container.
        waitFor(() -> current(activity) instanceof LiveTrackingOverviewFragment);
        current(activity).getView().findViewById(R.id.button_track_me).performClick();
        // The click shows the login fragment through a posted transaction, which runs when the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The login fragment is added with an empty tag, and that tag is how it is found here.
        View login = activity.getSupportFragmentManager().findFragmentByTag("").getView();
        ((EditText) login.findViewById(R.id.onboarding_login_email)).setText("runner");
        ((EditText) login.findViewById(R.id.onboarding_login_password)).setText("secret");
        login.findViewById(R.id.onboarding_login_button).performClick();
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        // Login finishes over the network, so the test polls until an activity is started.
        waitFor(() -> (started[0] = nextStarted(activity)) != null);
        Intent claim = started[0];
        assertEquals(BibClaimActivity.class.getName(), claim.getComponent().getClassName());
        // Main is paused and stopped as it would be when the wizard covers it; it is restarted
        // later with the wizard's outgoing intent.
        main.pause().stop();

        BibClaimActivity wizard = Robolectric.buildActivity(BibClaimActivity.class, claim).setup().get();
        waitFor(() -> wizard.findViewById(R.id.race_onboarding_bib_number_input) != null);
        assertEquals("Step 1 of 3", wizard.getSupportActionBar().getTitle().toString());
        // A birth date one day off the server's record is refused with the no-match message, and
        // nothing is stored.
        BibClaimSteps.enterBibAndBirthDate(wizard, "48", 1984, 2, 17);
        TextView error = wizard.findViewById(R.id.race_onboarding_form_error_textview);
        waitFor(() -> error.getVisibility() == View.VISIBLE && error.getText().length() > 0);
        assertEquals(wizard.getString(R.string.onboarding_bibconnect_status_no_match_with_bib), error.getText().toString());
        assertNull(BibClaimManager.getBibClaim(wizard, 1001));

        BibClaimSteps.enterBibAndBirthDate(wizard, "48", 1984, 2, 18);
        waitFor(() -> wizard.findViewById(R.id.race_onboarding_gps_switch) != null);
        // The correct date stores a claim carrying the external id, bib tag and race id that the
        // server's records give for bib 48.
        BibClaim kept = BibClaimManager.getBibClaim(wizard, 1001);
        assertEquals("P10002", kept.externalId);
        assertEquals("48", kept.bibTag);
        assertEquals(101, kept.raceId);
        assertEquals("Step 2 of 3", wizard.getSupportActionBar().getTitle().toString());

        Switch gps = wizard.findViewById(R.id.race_onboarding_gps_switch);
        gps.performClick();
        // Turning the switch on asks for location permission with request code 202; the switch is
        // checked only after the grant is delivered back.
        assertEquals(202, shadowOf(wizard).getLastRequestedPermission().requestCode);
        shadowOf(wizard.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granting through the shadow does not call the activity back, so the result is passed to
        // onRequestPermissionsResult by hand.
        wizard.onRequestPermissionsResult(202, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(gps.isChecked());
        wizard.findViewById(R.id.race_onboarding_bib_next_button).performClick();
        waitFor(() -> wizard.findViewById(R.id.race_onboarding_done_button) != null);
        assertEquals("Step 3 of 3", wizard.getSupportActionBar().getTitle().toString());
        wizard.findViewById(R.id.race_onboarding_done_button).performClick();
        assertTrue(wizard.isFinishing());

        // The wizard hands back an intent for main; delivering it with newIntent followed by
        // restart and resume mimics returning to the existing main activity.
        Intent back = shadowOf(wizard).getNextStartedActivity();
        main.newIntent(back).restart().resume();
        // The detail fragment shows its buttons only once its data has arrived, so the wait also
        // covers the unbind button.
        waitFor(() -> current(activity) instanceof ParticipantDetailFragment
                && current(activity).getView().findViewById(R.id.participant_activity_unconnectbib_button) != null);
        View detail = current(activity).getView();
        assertEquals("Sanne Koster", ((TextView) detail.findViewById(R.id.live_tracking_detail_name)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.participant_detail_fragment_buttons_participants).getVisibility());
        // The claimed registration ends up followed by the live tracking manager as well.
        assertTrue(EventApp.getApp().getLiveTrackingManager().isBeingTracked("P10002"));
    }

    /** The social step: a Twitter connect that reaches its success page stays switched on. */
    @Test
    public void socialStepKeepsASuccessfulTwitterConnect() throws Exception {
        // EXTRA_PAGE 2 opens the wizard straight on the social step, the third of three pages
        // counted from zero.
        Intent page = new Intent(RuntimeEnvironment.getApplication(), BibClaimActivity.class).putExtra(BibClaimConstants.EXTRA_PAGE, 2);
        BibClaimActivity wizard = Robolectric.buildActivity(BibClaimActivity.class, page).setup().get();
        waitFor(() -> wizard.findViewById(R.id.race_onboarding_share_twitter_switch) != null);
        SwitchCompat twitter = wizard.findViewById(R.id.race_onboarding_share_twitter_switch);
        waitFor(() -> { // the switches listen once the follow status has answered
            // Each poll clicks again; clicks made before the listeners are attached do nothing, so
            // the loop ends at the first click that opens the browser dialog.
            wizard.findViewById(R.id.race_onboarding_share_twitter_container).performClick();
            return ShadowDialog.getLatestDialog() instanceof BrowserDialog;
        });
        // The switch is already on while the connect runs, before any success page.
        assertTrue(twitter.isChecked());
        BrowserDialog dialog = (BrowserDialog) ShadowDialog.getLatestDialog();
        WebView web = dialog.findViewById(R.id.browser_dialog_webview);
        // The connect page is loaded for the wizard's event, 1001.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/twitter/starttwitterconnect?eventid=1001"));

        // Feeds the web view client the success page as if the browser had reached it; the client
        // then closes the dialog and records Twitter as enabled.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://live.eventhost.example/twitter/twitterconnectsuccess?oauth_token=t");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(twitter.isChecked());
        assertTrue(BibClaimManager.getTwitterEnabled(wizard));
    }

    /**
     * The wizard's refusals and its memory: no event data → the full-screen message; no birth date
     * → asked for before any call; a bib another account holds → the code's message; after a claim the
     * form comes back filled in.
     */
    @Test
    public void wizardRefusesAndRemembers() throws Exception {
        // With the server stopped the wizard gets no event data and shows the full-screen message
        // instead of the form.
        StubApiServer.stop();
        BibClaimActivity offline = Robolectric.buildActivity(BibClaimActivity.class).setup().get();
        waitFor(() -> offline.findViewById(R.id.text_view) != null);
        assertEquals(offline.getString(R.string.race_onboarding_no_data_available_yet),
                ((TextView) offline.findViewById(R.id.text_view)).getText().toString());
        StubApiServer.start(StubApiServer.DEFAULT_PORT);

        BibClaimActivity wizard = Robolectric.buildActivity(BibClaimActivity.class).setup().get();
        waitFor(() -> wizard.findViewById(R.id.race_onboarding_bib_next_button) != null);
        wizard.findViewById(R.id.race_onboarding_bib_next_button).performClick();
        TextView error = wizard.findViewById(R.id.race_onboarding_form_error_textview);
        // The error text is set by the click itself, so no wait is needed before reading it.
        assertEquals(wizard.getString(R.string.race_onboarding_error_enter_birthday), error.getText().toString());

        // bib 11 is claimed first by another device
        java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + StubApiServer.DEFAULT_PORT
                + "/event/connectbib/1001?bib=11&birthdate=1973-02-19&uniqueDeviceId=another-phone").openConnection();
        // A direct POST claims bib 11 for a different device id, so the wizard's later claim of
        // the same bib gets the already-claimed message.
        other.setRequestMethod("POST");
        assertEquals(200, other.getResponseCode());
        BibClaimSteps.enterBibAndBirthDate(wizard, "11", 1973, 2, 19);
        waitFor(() -> wizard.getString(R.string.onboarding_bibconnect_status_bib_already_claim).equals(error.getText().toString()));
        assertNull(BibClaimManager.getBibClaim(wizard, 1001));

        // A valid claim for bib 85; a new wizard instance then fills the bib and birth date back
        // in from the stored claim, the date written year-month-day.
        BibClaimSteps.enterBibAndBirthDate(wizard, "85", 1978, 10, 15);
        waitFor(() -> BibClaimManager.getBibClaim(wizard, 1001) != null);
        BibClaimActivity second = Robolectric.buildActivity(BibClaimActivity.class).setup().get();
        waitFor(() -> second.findViewById(R.id.race_onboarding_bib_number_input) != null);
        assertEquals("85", ((EditText) second.findViewById(R.id.race_onboarding_bib_number_input)).getText().toString());
        assertEquals("1978-10-15", ((EditText) second.findViewById(R.id.race_onboarding_dob_input)).getText().toString());
    }

    /**
     * Leaving the wizard while it still asks whether bibs can be claimed, then coming back: it asks
     * again and shows the form. A second claim for the event replaces the first.
     */
    @Test
    public void leavingWhileLoadingAsksAgainAndAReclaimReplacesTheFirst() throws Exception {
        ActivityController<BibClaimActivity> controller;
        // Requests wait on this monitor while it is held, so the wizard is paused and stopped
        // while it is still loading.
        synchronized (StandInRecords.answering()) {
            controller = Robolectric.buildActivity(BibClaimActivity.class).setup();
            controller.pause().stop();
        }
        // Once the monitor is released, coming back asks again and the form appears.
        controller.restart().resume();
        BibClaimActivity wizard = controller.get();
        waitFor(() -> wizard.findViewById(R.id.race_onboarding_bib_number_input) != null);

        BibClaimSteps.enterBibAndBirthDate(wizard, "85", 1978, 10, 15);
        waitFor(() -> BibClaimManager.getBibClaim(wizard, 1001) != null);
        BibClaimActivity again = Robolectric.buildActivity(BibClaimActivity.class).setup().get();
        waitFor(() -> again.findViewById(R.id.race_onboarding_bib_number_input) != null);
        // A second claim for event 1001 with bib 122 replaces the first, so the stored bib tag
        // changes from 85 to 122.
        BibClaimSteps.enterBibAndBirthDate(again, "122", 1988, 9, 16);
        waitFor(() -> "122".equals(BibClaimManager.getBibTag(again, 1001)));
    }

    /**
     * Returns the fragment in main's container, or null before any fragment has been added.
     */
    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }
}

/*
 * Drives OnboardingActivity's login, sign-up, input checks and social buttons against a local HTTP
 * server, which get() also queries directly to see what was posted. Each test opens the screen
 * with a plain intent, fills fields by id and clicks buttons, then waits on EventApp state or on
 * the activity finishing, because server answers arrive later. A flow that succeeds finishes the
 * screen and starts MainActivity; a refused one keeps the screen open and writes a message into a
 * validation TextView.
 */
package com.dornevik.eventapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import nl.jalnedex.projectx.events.R;

public class OnboardingActivityTest extends AppTestBase {

    /**
     * Without extras the screen opens in its default login state.
     */
    private static Activity startOnboarding() {
        // As the workout's login prompt and EventApp.getLoginActivity() open it: a plain intent.
        return Robolectric.buildActivity(OnboardingActivity.class, new Intent(EventApp.getApp(), OnboardingActivity.class)).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A good login is stored, the account status is kept, and the drawer header shows the user. */
    @Test
    public void loginIsStoredAndShownInTheDrawerHeader() throws Exception {
        Activity onboarding = startOnboarding();
        type(onboarding, R.id.onboarding_login_email, "runner");
        type(onboarding, R.id.onboarding_login_password, "secret");
        onboarding.findViewById(R.id.onboarding_login_button).performClick();

        // Finishing alone is not enough: the settings fields asserted below come from a separate
        // account status request, so the wait also requires one of them to be filled.
        waitFor(() -> onboarding.isFinishing() && EventApp.getApp().getSettings().getLeeftijd() != null);
        assertTrue(EventApp.getApp().isLoggedIn());
        assertEquals("runner", EventApp.getApp().getUserName());
        // account status from GET /android/accountstatus
        assertEquals(Integer.valueOf(72), EventApp.getApp().getSettings().getGewichtInKg());
        assertEquals(Integer.valueOf(190), EventApp.getApp().getSettings().getMaxHartslag());
        assertTrue(EventApp.getApp().getSettings().getPasFotoUrl().endsWith("/img/user-runner.png"));

        // The screen hands over to MainActivity; building that activity from the same intent shows
        // the drawer header filled from the stored login, with the photo visible because a photo
        // URL was stored.
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("runner", ((TextView) header.findViewById(R.id.navDrawerTxtName)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.navDrawerImgPhoto).getVisibility());
    }

    /** Sign-up makes the account, then the welcome step sends the profile to the server. */
    @Test
    public void signUpThenWelcomeSavesTheProfile() throws Exception {
        Activity onboarding = startOnboarding();
        // Sign-up fields sit in a panel that is shown only after this button is clicked.
        onboarding.findViewById(R.id.onboarding_show_sign_up).performClick();
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.onboarding_sign_up_panel).getVisibility());
        type(onboarding, R.id.onboarding_sign_up_name, "Nina New");
        type(onboarding, R.id.onboarding_sign_up_email, "nina@new.example");
        type(onboarding, R.id.onboarding_sign_up_password, "longsecret");
        onboarding.findViewById(R.id.onboarding_sign_up_button).performClick();

        // The accept button exists only once the welcome step is shown, which happens after the
        // account is made; the user name is already stored at that point.
        waitFor(() -> onboarding.findViewById(R.id.accept_terms_button) != null);
        assertEquals("nina", EventApp.getApp().getUserName());
        ((RadioButton) onboarding.findViewById(R.id.radio_imperial)).setChecked(true);
        ((RadioButton) onboarding.findViewById(R.id.radio_male)).setChecked(true);
        type(onboarding, R.id.bib_tag_text, "1234");
        onboarding.findViewById(R.id.accept_terms_button).performClick();
        waitFor(onboarding::isFinishing);

        // The stand-in keeps what was posted: imperial units, the bib, and a man.
        String profile = get("/android/UserProfile?userguid=" + EventApp.getApp().getUserGuid());
        // Field 5 holds the bib typed above, 1234, so the welcome step posted the form's values.
        assertTrue(profile, profile.contains("{\"Field\":\"2\",\"Value\":\"2\"}"));
        assertTrue(profile, profile.contains("{\"Field\":\"5\",\"Value\":\"1234\"}"));
        String status = get("/android/accountstatus?userguid=" + EventApp.getApp().getUserGuid());
        assertTrue(status, status.contains("\"IsMan\":true"));
        // Choosing imperial in the welcome step also changes the local speed unit setting.
        assertFalse(EventApp.getApp().getSettings().speedUnitIsMetric());
    }

    /** The code's own messages: empty user name, empty password, wrong password, and sign-up checks; then a valid sign-up. */
    @Test
    public void badInputIsRefusedWithTheCodesMessages() throws Exception {
        Activity onboarding = startOnboarding();
        // With both fields empty the user name check comes first.
        onboarding.findViewById(R.id.onboarding_login_button).performClick();
        assertEquals(onboarding.getString(nl.jalnedex.core.R.string.onboarding_log_in_status_invalid_usernae), text(onboarding, R.id.onboarding_login_validation));

        type(onboarding, R.id.onboarding_login_email, "runner");
        onboarding.findViewById(R.id.onboarding_login_button).performClick();
        assertEquals(onboarding.getString(nl.jalnedex.core.R.string.onboarding_log_in_status_invalid_password), text(onboarding, R.id.onboarding_login_validation));

        // A wrong password passes the local checks and is refused by the server, so its message is
        // waited for; the screen stays open and nobody is logged in.
        type(onboarding, R.id.onboarding_login_password, "wrong");
        onboarding.findViewById(R.id.onboarding_login_button).performClick();
        String credentials = onboarding.getString(nl.jalnedex.core.R.string.onboarding_log_in_status_invalid_credentials);
        waitFor(() -> credentials.equals(text(onboarding, R.id.onboarding_login_validation)));
        assertFalse(EventApp.getApp().isLoggedIn());
        assertFalse(onboarding.isFinishing());

        onboarding.findViewById(R.id.onboarding_show_sign_up).performClick();
        type(onboarding, R.id.onboarding_sign_up_name, "Nina");
        type(onboarding, R.id.onboarding_sign_up_email, "nina@new.example");
        type(onboarding, R.id.onboarding_sign_up_password, "abc");
        onboarding.findViewById(R.id.onboarding_sign_up_button).performClick();
        // A three-character password with a valid address is refused as too short.
        assertEquals(onboarding.getString(nl.jalnedex.core.R.string.onboarding_log_in_status_short_password), text(onboarding, R.id.onboarding_sign_up_validation));
        type(onboarding, R.id.onboarding_sign_up_email, "not-an-address");
        type(onboarding, R.id.onboarding_sign_up_password, "abcd");
        onboarding.findViewById(R.id.onboarding_sign_up_button).performClick();
        assertEquals(onboarding.getString(nl.jalnedex.core.R.string.onboarding_log_in_status_invalid_email), text(onboarding, R.id.onboarding_sign_up_validation));
        assertFalse(EventApp.getApp().isLoggedIn());

        // an address with a capitalised ending is a valid one
        type(onboarding, R.id.onboarding_sign_up_email, "nora@other.EXAMPLE");
        type(onboarding, R.id.onboarding_sign_up_password, "longsecret");
        onboarding.findViewById(R.id.onboarding_sign_up_button).performClick();
        waitFor(() -> EventApp.getApp().isLoggedIn());
    }

    /** Facebook and Google sign-in are services that cannot be had here: they never sign in; skip goes on without. */
    @Test
    public void socialSignInNeverSignsIn() throws Exception {
        Activity onboarding = startOnboarding();
        // The Facebook button starts the SDK's own activity, which is never built here, so no
        // answer comes back.
        onboarding.findViewById(R.id.onboarding_facebook_button).performClick();
        // The Facebook SDK opens its own login screen, which never answers here.
        Intent facebook = shadowOf(onboarding).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        onboarding.findViewById(R.id.onboarding_google_button).performClick();
        // The Google button starts no activity at all.
        assertEquals(null, shadowOf(onboarding).getNextStartedActivity());
        waitFor(() -> true);
        assertFalse(EventApp.getApp().isLoggedIn());
        assertFalse(onboarding.isFinishing());

        // Skipped without an account, as the only screen left after a logout: on to the home screen
        onboarding.findViewById(R.id.onboarding_skip_button).performClick();
        // Skipping finishes the screen at once and opens the home screen without a login.
        assertTrue(onboarding.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }

    private static String get(String path) throws Exception {
        // getInputStream throws an IOException for an error status, so a missing resource fails
        // the test instead of returning a body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8732" + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            // The whole body is read and decoded as UTF-8; try-with-resources closes the stream.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

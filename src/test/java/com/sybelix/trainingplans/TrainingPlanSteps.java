package com.sybelix.trainingplans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.onboarding.OnboardingActivity;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.ui.Navigation;
import stubs.api.StubApiServer;

/** Steps the training-plan tests share: the way in from the drawer, the login screen, what a screen shows. */
public abstract class TrainingPlanSteps extends AppTestBase {

    /** The home screen, then the drawer's "Training plans": the activity the app starts, built from its intent. */
    public static ActivityController<TrainingPlanActivity> openFromDrawer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        main.MenuItemSelected(Navigation.MenuItems.TrainingPlans);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TrainingPlanActivity.class, intent).setup();
    }

    /** The account screen (from the given intent, or opened directly): log in and wait until it closes. */
    public static void logIn(Intent intent, String user, String password) throws Exception {
        Activity onboarding = intent == null ? Robolectric.buildActivity(OnboardingActivity.class).setup().get()
                : Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        ((EditText) onboarding.findViewById(nl.jalnedex.projectx.events.R.id.onboarding_login_email)).setText(user);
        ((EditText) onboarding.findViewById(nl.jalnedex.projectx.events.R.id.onboarding_login_password)).setText(password);
        onboarding.findViewById(nl.jalnedex.projectx.events.R.id.onboarding_login_button).performClick();
        waitFor(() -> EventApp.getApp().isLoggedIn() && onboarding.isFinishing());
    }

    /** The texts of the visible views under root, in screen order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the API stand-in keeps as the user's plan (GET android/getmijnschema). */
    public static String storedSchema() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubApiServer.DEFAULT_PORT
                + "/android/getmijnschema?userguid=" + EventApp.getApp().getUserGuid()).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

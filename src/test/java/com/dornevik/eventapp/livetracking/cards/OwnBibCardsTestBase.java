package com.dornevik.eventapp.livetracking.cards;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.bibclaim.BibClaimActivity;
import com.dornevik.eventapp.bibclaim.BibClaimManager;
import com.dornevik.eventapp.bibclaim.BibClaimSteps;
import com.dornevik.eventapp.livetracking.fragments.ParticipantDetailFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nl.jalnedex.projectx.events.R;

/**
 * Test-side start of the own-bib card tests: claims a marathon bib in the wizard's first step, then
 * opens the home screen and its "Start race" button, which shows the runner's own detail with the
 * cards. The stand-in lives per class (its bib claims too), so each test claims its own bib.
 */
public abstract class OwnBibCardsTestBase extends AppTestBase {
    /** The home screen's activity that claimAndOpenOwnDetail opened. */
    protected ActivityController<MainActivity> main;

    @Before
    public void freshState() {
        EventBus.getDefault().removeAllStickyEvents();
        BibClaimManager.clearTrackMe(RuntimeEnvironment.getApplication());
    }

    protected MainActivity claimAndOpenOwnDetail(String bib, int year, int month, int day) throws Exception {
        ActivityController<BibClaimActivity> wizard = Robolectric.buildActivity(BibClaimActivity.class).setup();
        BibClaimSteps.enterBibAndBirthDate(wizard.get(), bib, year, month, day);
        waitFor(() -> wizard.get().findViewById(R.id.race_onboarding_gps_switch) != null);
        wizard.pause().stop().destroy();

        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        waitFor(() -> {
            Button cta = activity.findViewById(R.id.main_cta_button);
            return cta != null && cta.getVisibility() == View.VISIBLE
                    && activity.getString(R.string.event_timing_card_race_start_race_button).equals(cta.getText().toString());
        });
        activity.findViewById(R.id.main_cta_button).performClick();
        waitFor(() -> current(activity) instanceof ParticipantDetailFragment
                && current(activity).getView().findViewById(R.id.participant_activity_unconnectbib_button) != null);
        return activity;
    }

    protected static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }
}

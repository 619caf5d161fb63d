package com.dornevik.eventapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.dornevik.eventapp.fragments.activity.ActivitySaveFragment;

import nl.jalnedex.core.interfaces.ActivitySaveListener;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.DialogHelpers;

/**
 * The save screen after a workout is stopped. It hosts ActivitySaveFragment (and the time edit it
 * opens from the edit-time action), and returns RESULT_OK once the workout is saved online. A
 * failed save leaves the workout in the local backup.
 */
public class ActivitySaveActivity extends BaseActivity implements ActivitySaveListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.activity_save_toolbar));

        if (savedInstanceState == null) {
            replaceFragment(R.id.activity_save_activity_container, new ActivitySaveFragment(), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_save_menu, menu);
        return true;
    }

    @Override
    public void activitySavedSucces() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void activitySavedFailed() {
        DialogHelpers.showFoutMelding(this, getString(R.string.workout_save_failed_title), getString(R.string.workout_save_failed_message));
    }
}

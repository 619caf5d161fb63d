/*
 * Debug screen with a back-button action bar and one switch that starts from the stored setting
 * for using the test API for live tracking and writes that setting back through DebugSettings on
 * each toggle.
 */
package com.dornevik.eventapp.activities;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import nl.jalnedex.core.util.DebugSettings;
import nl.jalnedex.projectx.events.R;

public class DebugActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_activity);

		setActionBarConfig(ACTION_BAR_BACK_BUTTON);
		Switch liveTrackingTestSwitch = (Switch) findViewById(R.id.debug_live_tracking_switch);
		liveTrackingTestSwitch.setChecked(DebugSettings.useTestApi(this));
		liveTrackingTestSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> DebugSettings.useTestApi(this, isChecked));
	}
}

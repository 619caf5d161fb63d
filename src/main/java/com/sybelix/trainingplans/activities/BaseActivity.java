/*
 * Base for the app's activities: it colours the status bar, configures the action bar and swaps
 * fragments in a container through the FragmentManager. setActionBarConfig records whether the
 * back-button mode is on, and onOptionsItemSelected uses that to send the Up button to
 * onBackPressed. Results from started activities go out as events on the default EventBus, not
 * through the normal activity-result path.
 */
package com.sybelix.trainingplans.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.interfaces.ActionBarFragmentListener;

import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.interfaces.events.ActivityResultEvent;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends AppCompatActivity implements ActionBarFragmentListener, FragmentListener {

	private static final String TAG = BaseActivity.class.getName();
	public static final int ACTION_BAR_DRAWER = 0;
	public static final int ACTION_BAR_BACK_BUTTON = 1;
	public static final int ACTION_BAR_HIDDEN = 2;

	private boolean mActionbarBackButtonEnabled = false;

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The status bar colour can only be set from API 21 on, so older devices keep the default
		// bar.
		if (Build.VERSION.SDK_INT >= 21) {
			// Let the window draw the system bar background so the status bar color can be set
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.trainingplanColorPrimary));
		}


	}

	@Override
	public void setActionBarConfig(final int actionBarType) {
		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			switch (actionBarType) {
				case ACTION_BAR_BACK_BUTTON:
					// No other case clears this flag, so once the back-button mode is set, Up
					// stays handled for the life of the activity.
					mActionbarBackButtonEnabled = true;
					actionBar.show();
					actionBar.setHomeButtonEnabled(true);
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setDisplayShowTitleEnabled(true);
					break;

				// Drawer mode leaves the action bar exactly as it is.
				case ACTION_BAR_DRAWER:
					break;

				case ACTION_BAR_HIDDEN:
					actionBar.hide();
					break;

			}
		}
	}

	@Override
	public void setTitle(final String title) {
		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();

		// Up is handled only after the back-button mode was configured; any other item returns
		// false.
		if (mActionbarBackButtonEnabled && id == android.R.id.home) {
			this.onBackPressed();
			handled = true;
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final Fragment frag = fragmentManager.findFragmentById(R.id.container);
		if (frag != null) {
			// The fragment in the container is removed first, and then the default handling pops
			// the back stack or finishes.
			fragmentManager.beginTransaction().remove(frag).commit();
		}

		super.onBackPressed();
	}

	private String getTagForFragment(Fragment fragment) {
		// Two instances of the same class get the same tag, so findFragmentByTag returns only one
		// of them.
		return fragment.getClass().getName();
	}

	@Override
	public void replaceFragment(int container, Fragment fragment, boolean addToBackstack) {
		// Zero animations skip the custom-animation step below.
		replaceFragment(container, fragment, 0, 0, 0, 0, addToBackstack);
	}

	@Override
	public void replaceFragment(int container, Fragment fragment, int enterAnimation,
								int exitAnimation, int popEnterAnimation, int popExitAnimation, boolean addToBackstack) {
		if (fragment == null) {
			Log.e(TAG, "trying to replace with NULL fragment");
			return;
		}

		// call replace using right fragmentManager
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		String tag = getTagForFragment(fragment);
		if (addToBackstack) {
			// The back-stack entry is named after the fragment's class.
			fragmentTransaction.addToBackStack(tag);
		}

		// Pop animations are applied only when both the enter and exit animations are non-zero.
		if (enterAnimation != 0 && exitAnimation != 0) {
			fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation,
					popExitAnimation);
		}

		fragmentTransaction.replace(container, fragment, tag);
		// This commit also succeeds after the state has been saved, but the change can then be
		// lost when the activity is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The data intent may be null, for example when the started activity set no result data.
		EventBus.getDefault().post(new ActivityResultEvent(requestCode, resultCode, data));
	}

	@Override
	public void replaceFragment(int container, Fragment fragment) {
		// With no flag given, the replacement is added to the back stack.
		replaceFragment(container, fragment, true);
	}
}

/*
 * Base activity that gives the app's screens shared behaviour: fragment swapping through one
 * commit path, action bar modes, handling of notification events, and status bar and keyboard
 * helpers. While an instance is started, it is registered on the default EventBus and marked true
 * in a static map keyed by its hashCode, which appHasActiveActivity reads. A NotificationEvent
 * posted on the bus may switch the current event and restart MainActivity, show a dialog built in
 * code with an image loaded by Picasso, or look up a participant and show or update their detail
 * fragment. Every replaceFragment overload ends in the seven-argument version, which tags
 * fragments by simple class name and reuses an existing instance of the same class except for a
 * listed set of types.
 */
package com.dornevik.eventapp.activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventLiveServiceApi;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.fragments.BrowserFragment;
import com.dornevik.eventapp.homescreen.content.EventMediaFragment;
import com.dornevik.eventapp.homescreen.content.EventUpdatesFragment;
import com.dornevik.eventapp.interfaces.ActivityKeyListener;
import com.dornevik.eventapp.livetracking.fragments.ParticipantDetailFragment;
import com.dornevik.eventapp.livetracking.models.FindParticipantsResponse;
import com.dornevik.eventapp.notifications.NotificationEvent;
import com.dornevik.eventapp.selfies.SelfieCameraFragment;
import com.dornevik.eventapp.selfies.SelfieShareFragment;
import com.dornevik.eventapp.util.MultiEventSettingsHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.GoogleSignInWrapper;
import nl.sybelix.common.R;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

import timber.log.Timber;

public class BaseActivity extends AppCompatActivity implements ActionBarFragmentListener, FragmentListener
{
	/**
	 * Modes for setActionBarConfig; ACTION_BAR_DRAWER_INDICATOR has no case there, so passing it
	 * leaves the action bar as it is.
	 */
	public static final int ACTION_BAR_BACK_BUTTON = 0;
	public static final int ACTION_BAR_HIDDEN = 1;
	public static final int ACTION_BAR_DRAWER_INDICATOR = 2;
	public static final int ACTION_BAR_CUSTOM = 3;
	/**
	 * Static and shared by every instance: each activity's hashCode maps to whether it is between
	 * onStart and onStop; onStop sets false and does not remove the entry.
	 */
	private static HashMap<Integer, Boolean> activeActivities = new HashMap<>();

	public ActivityKeyListener mKeyListener;
	/**
	 * Set true only by setActionBarConfig(ACTION_BAR_BACK_BUTTON); onOptionsItemSelected checks it
	 * before treating the home item as back.
	 */
	private boolean mActionbarBackButtonEnabled;
	/**
	 * Held so onDestroy can cancel a pending lookup started by followParticipantFromExternalId;
	 * each new lookup overwrites the previous call.
	 */
	protected Call<FindParticipantsResponse> followParticipantCall;

	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with unregister in onStop, so @Subscribe handlers such as
		// handleNotificationFromIntent only run on an activity that is started.
		EventBus.getDefault().register(this);
		activeActivities.put(hashCode(), true);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
		activeActivities.put(hashCode(), false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps the lookup callback from working on the fragment manager of a destroyed
		// activity.
		if (followParticipantCall != null)
		{
			followParticipantCall.cancel();
		}
	}

	/**
	 * Stops at the first started instance; null values are skipped and an empty map gives false.
	 * Example: {A: false, B: true} returns true, {A: false} returns false.
	 */
	public static boolean appHasActiveActivity()
	{
		boolean returnValue = false;
		for (Boolean bool : activeActivities.values())
		{
			if (bool == null)
			{
				continue;
			}
			if (bool == true)
			{
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before content is added, so this runs ahead of
		// super.onCreate and any setContentView in subclasses.
		requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		getSupportFragmentManager().addOnBackStackChangedListener(() -> Timber.d("back stack changed."));

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		AnalyticsWrapper.sendAppStateEvent(getString(R.string.analytics_app_state_memory_warning));
	}

	@Override
	public void replaceFragment(int containerID, Fragment fragment)
	{
		// Adds to the back stack by default, with no animations.
		replaceFragment(containerID, fragment, true);
	}

	@Override
	public void replaceFragment(int containerID, Fragment fragment, boolean addToBackStack)
	{
		// Zero animation ids make the seven-argument version skip setCustomAnimations.
		replaceFragment(containerID, fragment, 0, 0, 0, 0, addToBackStack);
	}

	@Override
	public void replaceFragment(int containerID, Fragment fragment, int enterAnimation, int exitAnimation, int popEnterAnimation, int popExitAnimation, boolean addToBackStack)
	{
		// A null fragment is ignored without any transaction.
		if (fragment == null)
		{
			return;
		}
		Timber.d(String.format("replaceFragment %s", getTagForFragment(fragment.getClass())));
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		String tag = getTagForFragment(fragment.getClass());
		// Because the tag is the simple class name, this finds any earlier fragment of the same
		// class, whichever instance it was.
		Fragment sameFragmentType = getSupportFragmentManager().findFragmentByTag(tag);

		if (addToBackStack)
		{
			// The back stack entry is named with the same tag.
			fragmentTransaction.addToBackStack(tag);
		}

		// Applied only when enter and exit are both non-zero; the pop animations are passed on as
		// given, even if zero.
		if (enterAnimation != 0 && exitAnimation != 0)
			fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);

		// For most types an existing instance is shown again and the fragment passed in is
		// dropped, keeping the old one's state; the listed types always use the new instance
		// instead.
		if (sameFragmentType != null && !(sameFragmentType instanceof BrowserFragment) && !(sameFragmentType instanceof EventMediaFragment) &&
				!(sameFragmentType instanceof EventUpdatesFragment) &&
				!(sameFragmentType instanceof ParticipantDetailFragment) &&
				!(sameFragmentType instanceof SelfieCameraFragment) &&
				!(sameFragmentType instanceof SelfieShareFragment) )
		{
			Timber.d(String.format("%s already found, running that instead with tag %s.", sameFragmentType.getClass().getName(), tag));
			fragmentTransaction.replace(containerID, sameFragmentType, tag);
		}
		else
		{
			Timber.d(String.format("Replacing fragment with tag %s.", tag));
			fragmentTransaction.replace(containerID, fragment, tag);
		}

		commitFragmentTransaction(fragmentTransaction);
	}

	/**
	 * Unlike replaceFragment, there is no null check, no back stack entry and no reuse of a
	 * same-class instance.
	 */
	public void addFragment(int containerID, Fragment fragment)
	{
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(containerID, fragment, getTagForFragment(fragment.getClass()));
		commitFragmentTransaction(fragmentTransaction);
	}

	/**
	 * Executing pending transactions right after commit puts the fragment in place before the
	 * caller continues. Any exception, for instance committing after the state was saved, is
	 * logged and not rethrown, so the change can be lost.
	 */
	private void commitFragmentTransaction(FragmentTransaction fragmentTransaction)
	{
		try
		{
			fragmentTransaction.commit();
			getSupportFragmentManager().executePendingTransactions();
		} catch(Exception ex)
		{
			Timber.e(ex, "Cannot execute pending transactions.");
		}
	}

	@Override
	public void setTitle(String title)
	{
		ActionBar actionBar = getSupportActionBar();
		// Does nothing when the theme gives no action bar.
		if (actionBar != null)
		{
			actionBar.setTitle(title);
		}
	}

	@Override
	public void setActionbarBackButtonEnabled(boolean enabled)
	{
		// No-op by default.
	}

	@Override
	public void setActionBarConfig(int barConfig)
	{
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			switch (barConfig)
			{
				case ACTION_BAR_BACK_BUTTON:
				{
					// Shows the up arrow and sets the flag so a home tap acts as back.
					actionBar.show();
					actionBar.setHomeButtonEnabled(true);
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setDisplayShowTitleEnabled(true);
					mActionbarBackButtonEnabled = true;
					break;
				}
				case ACTION_BAR_HIDDEN:
				{
					actionBar.hide();
					mActionbarBackButtonEnabled = false;
					break;
				}
				case ACTION_BAR_CUSTOM:
				{
					// Looks like the back button mode, but the flag stays false, so
					// onOptionsItemSelected leaves home taps for others to handle.
					actionBar.show();
					actionBar.setHomeButtonEnabled(true);
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setDisplayShowTitleEnabled(true);
					mActionbarBackButtonEnabled = false;
					break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemid = item.getItemId();
		boolean handled = false;
		if (mActionbarBackButtonEnabled && itemid == android.R.id.home)
		{
			onBackPressed();
			handled = true;
		}
		// Returns false for other items, and for home when the flag is off, so handling can
		// continue in fragments.
		return handled;
	}

	public void SetKeyListener(ActivityKeyListener keyListener)
	{
		mKeyListener = keyListener;
	}

	/**
	 * Used by replace, add and the participant lookup, so tags stay consistent between adding and
	 * finding fragments.
	 */
	private String getTagForFragment(Class clazz)
	{
		return clazz.getSimpleName();
	}

	@Subscribe
	public void handleNotificationFromIntent(final NotificationEvent event)
	{
		// Events with no event id or no message are dropped entirely, live updates included.
		if (event.EventId == 0 || StringUtil.isNullOrEmpty(event.Message))
		{
			return;
		}

		// A switch is needed only when the id differs from both the current event and its parent.
		// Example: current 12, parent 10, notification 15 gives true; notification 10 gives false.
		boolean changeEventId = event.EventId != ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id &&
				event.EventId != ConfigManager.getInstance().getParentModel().Configuration.Id;

		// Defaults to the current event's name; on a switch, the parent's sub-event with a
		// matching id supplies the name, and if none matches the current name stays.
		String eventName = ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name;

		if(changeEventId)
		{
			for (EventConfigurationModel childModel : ConfigManager.getInstance().getParentModel().SubEvents)
			{
				if (childModel.Configuration.Id == event.EventId)
				{
					eventName = childModel.Configuration.Name;
					break;
				}
			}
		}

		// Records that a switch dialog is already showing, so the plain dialog further down is not
		// shown as well.
		boolean eventChanged = false;
		if (changeEventId)
		{
			if (event.showDialog)
			{
				eventChanged = true;
				// With a dialog, the stored event id changes and MainActivity starts only when OK
				// is tapped.
				showNotificationDialog(eventName, event, (dialog, which) -> {
					MultiEventSettingsHelper.setCurrentMultiEventId(this, event.EventId);
					final Intent intent = new Intent(BaseActivity.this, MainActivity.class);
					startActivity(intent);
				});
			}
			else
			{
				// Without a dialog, the switch and the restart happen at once.
				MultiEventSettingsHelper.setCurrentMultiEventId(this, event.EventId);
				final Intent intent = new Intent(BaseActivity.this, MainActivity.class);
				startActivity(intent);
			}
		}

		// This check runs whether or not a switch happened above; live updates ask for
		// confirmation when showDialog is set, then look up the participant.
		if (event.Type != null && event.Type.equals(NotificationEvent.NOTIFICATION_TYPE_LIVEUPDATE))
		{
			if (event.showDialog)
			{
				DialogHelpers.showConfirmMessagebox(this, eventName, event.Message, (dialog, which) -> followParticipantFromExternalId(event.externalId));
			}
			else
			{
				followParticipantFromExternalId(event.externalId);
			}
		}
		else if (!eventChanged && event.showDialog)
		{
			// Plain notification for the current event: OK has no listener and only dismisses.
			showNotificationDialog(eventName, event, null);
		}
	}

	public void followParticipantFromExternalId(String externalId)
	{
		// Searches within the app's current event using a query made of "id:" and the external id;
		// the returned call is kept for cancellation.
		followParticipantCall = EventLiveServiceApi.FindParticipants(
				EventApp.getApp().getEventId(), "id:" + externalId,
				new ApiCallback<FindParticipantsResponse>()
				{
					@Override
					public void onSuccess(final FindParticipantsResponse findParticipantsResponse)
					{
						// A null or empty response ends silently; only the first registration is
						// used.
						if (findParticipantsResponse == null || findParticipantsResponse.Registrations.size() == 0 || findParticipantsResponse.Registrations.get(0) == null)
							return;

						Fragment paDetailFragment = getSupportFragmentManager().findFragmentByTag(getTagForFragment(ParticipantDetailFragment.class));
						Registration reg = findParticipantsResponse.Registrations.get(0);

						// Live positions are refreshed before the detail is shown or updated.
						EventApp.getApp().getLiveTrackingManager().updateLivePositions(true);

						// A detail fragment that is shown is updated in place rather than stacked
						// again.
						if (paDetailFragment != null && paDetailFragment instanceof ParticipantDetailFragment && paDetailFragment.isVisible())
							((ParticipantDetailFragment) paDetailFragment).changeRegistration(reg);
						else
							replaceFragment(nl.jalnedex.projectx.events.R.id.main_activity_container, ParticipantDetailFragment.newInstance(reg, null));
					}

					@Override
					public void onFailure(Throwable t)
					{
					}
				});
	}

	/**
	 * Shows a dialog with optional image.
	 */
	private void showNotificationDialog(String eventName, NotificationEvent event, DialogInterface.OnClickListener okClickListener)
	{
		// Image is added above the message only when a URL is given.
		final String imgUrl = event.imgUrl;
		// Container layout
		LinearLayout llContainer = new LinearLayout(this);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		llContainer.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Dimension resource converted to whole pixels for padding.
		int margin = (int) getResources().getDimension(R.dimen.margin_medium);

		// Maybe add image
		if (imgUrl != null)
		{
			final ImageView img = new ImageView(this);
			// 144dp in pixels: at density 2.0 this gives 288.
			final int imageHeight = (int) (144 * getResources().getDisplayMetrics().density);
			img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			img.setAdjustViewBounds(true);
			img.setPadding(margin, margin, margin, margin);
			llContainer.addView(img);

			final Target target = new Target() {
				@Override
				public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
					// Set to 144dp height if image is not wide enough
					if (((float) bitmap.getWidth() / (float) bitmap.getHeight()) < 1.8) {
						// Example: a 1000x800 bitmap has ratio 1.25, below 1.8, so it gets the
						// fixed height; 1800x900 has ratio 2.0 and keeps wrap content with
						// adjusted bounds.
						img.setAdjustViewBounds(false);
						// LinearLayout.LayoutParams because the image sits inside the vertical
						// LinearLayout.
						img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight));
					}
					img.setImageBitmap(bitmap);
				}

				@Override
				public void onBitmapFailed(final Drawable errorDrawable) {
				}

				@Override
				public void onPrepareLoad(final Drawable placeHolderDrawable) {
				}
			};
			// Picasso keeps only a weak reference to a Target, so storing it as the view's tag
			// keeps it alive until the bitmap arrives.
			img.setTag(target);
			Picasso.with(this).load(imgUrl).into(target);
		}

		// Dialog message TextView
		final TextView tvMessage = new TextView(this);
		tvMessage.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		int textMargin = (int) getResources().getDimension(R.dimen.margin_xlarge);
		tvMessage.setPadding(textMargin, margin, textMargin, margin);
		llContainer.addView(tvMessage);
		tvMessage.setText(event.Message);

		// AlertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(eventName);
		builder.setView(llContainer);
		// The given listener runs on OK; with null the button only dismisses.
		builder.setPositiveButton(android.R.string.ok, okClickListener);

		if(event.linkUrl != null)
		{
			// Shown only when the event has a link; if no app can open it, the error is logged
			// instead of crashing.
			builder.setNeutralButton("OPEN LINK", (dialog, which) -> {
				AnalyticsWrapper.sendNotificationEvent("notification_link_clicked");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(event.linkUrl));
				try
				{
					startActivity(intent);
				} catch (ActivityNotFoundException ex)
				{
					Timber.e(ex, "No activity found to open notification link.");
				}
			});
		}
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Google sign-in request code
		if (requestCode == 9001)
		{
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			GoogleSignInWrapper.handleSignInResult(result);
		}

		Timber.d("onActivityResult");

		// Every result is passed to the Facebook wrapper, whatever the request code.
		FacebookWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@TargetApi(21)
	public void hideStatusBar(boolean hide)
	{
		// Showing clears fullscreen and translucent status and sets the bar colour on API 21 and
		// up; hiding only sets fullscreen and leaves the other flags as they were.
		if (!hide)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if (Build.VERSION.SDK_INT >= 21)
				getWindow().setStatusBarColor(getResources().getColor(com.sybelix.trainingplans.R.color.colorPrimaryDark));
		}
		else
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void hideKeyboard()
	{
		// A focused view is needed for its window token; with none, nothing happens.
		View view = this.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void showKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// toggleSoftInput toggles, so calling this while the keyboard is visible can hide it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}

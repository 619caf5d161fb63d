/*
 * Drives the screen that saves a finished run: one shared instance is attached to the hosting
 * activity, create() makes a local backup and seeds the edit fields, and commands bound to the
 * view edit the time and comments or start the save. Saving checks the social toggles against
 * login state, copies rating and gear into the application's run data, then uploads it through the
 * backup manager. The outcome reaches the activity's ActivitySaveListener, and on success the run
 * data and its backup are cleared. attach must run before create or any command, since it sets the
 * application, backup manager and listener.
 */
package nl.jalnedex.core.viewmodels;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;

import nl.jalnedex.solvorio.commands.Command;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.activity.TijdBackupManager;
import nl.jalnedex.core.interfaces.ActivitySaveListener;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.TijdOpslaanModel;
import nl.sybelix.common.ui.TimeWithSecondsPicker;

public class ActivitySaveViewModel extends BaseViewModel {

	public static final int REQUEST_UITRUSTING_BEHEREN = 100;
	public static final int RESULT_BACKUP_OPGESLAGEN = 108;
	public static final int RESULT_ONLINE_OPGESLAGEN = 109;

	/**
	 * Static reference to ViewModel to retrieve the same viewmodel for each entry into activity
	 * save.
	 */
	private static ActivitySaveViewModel instance;
	/**
	 * Holds the editable values the save screen binds to; since the instance is shared, they
	 * persist between entries into the screen, though create() overwrites distance and time.
	 */
	public final ActivitySaveDataViewModel mDataViewModel = new ActivitySaveDataViewModel();
	private static final String TAG = "ActivitySaveViewModel";
	/**
	 * Set to true as soon as the save command runs, even when the social login checks then stop
	 * the save.
	 */
	public static boolean done = false;

	/**
	 * Get the singleton instance of the activity save viewmodel
	 */
	public static ActivitySaveViewModel getInstance() {
		// The unsynchronized test skips locking once the instance exists, and the inner test keeps
		// two racing threads from each creating one.
		if (instance == null) {
			synchronized (ActivitySaveViewModel.class) {
				if (instance == null) {
					instance = new ActivitySaveViewModel();
				}
			}
		}

		return instance;
	}

	/**
	 * Fields
	 */
	private Command mSaveCommand;
	private Command mEditTimeCommand;
	private Command mEditSaveChangesCommand;
	private Command mSaveCommentsCommand;
	private Command mTimePickerCommand;
	private ProgressDialog mProgressDialog;
	protected TijdBackupManager mBackupManager;

	/**
	 * Activity holding this viewmodel
	 */
	private FragmentActivity mTargetActivity;
	private ActivitySaveListener mActivitySaveListener;
	private boolean errorDialogShowing = false;

	/**
	 * Besides the base fields, takes the listener, the FragmentActivity used for the progress
	 * dialog and the backup manager; if the activity lacks the listener interface, only an error
	 * is logged and the listener keeps whatever an earlier attach set.
	 */
	@Override
	public void attach(final Activity context) {
		super.attach(context);
		if (context instanceof ActivitySaveListener) {
			mActivitySaveListener = (ActivitySaveListener) context;
		} else {
			Log.e(TAG, "Activity must implement ActivitySaveListener!");
		}
		mTargetActivity = (FragmentActivity) context;
		mApp = (BaseApplication) context.getApplication();
		mBackupManager = mApp.getBackupManager();
	}

	/**
	 * Needs attach first for the backup manager and application; it then makes a backup and fills
	 * the edit fields from the current run's distance and formatted running time.
	 */
	public void create() {
		mBackupManager.createBackup(false, false);

		mDataViewModel.setEditDistanceInMeters(mApp.getRunData().getDistance());
		mDataViewModel.setEditTime(RunDataFormatter.getRunningTimeFormatted());
	}

	/**
	 * Built once and cached, so every binding gets the same Command object; the other command
	 * getters follow this pattern.
	 */
	public Command getSaveCommand() {
		if (mSaveCommand != null)
			return mSaveCommand;

		mSaveCommand = new Command() {
			@Override
			public boolean Invoke(final View context, final Object... parameters) {
				done = true;
				return doSave();
			}
		};

		return mSaveCommand;
	}

	/**
	 * Returns false and shows one error dialog when a social toggle is on but that network's state
	 * is not 3, with Facebook checked first. Otherwise it stores the doubled, truncated star
	 * rating and the gear, logs the values and starts the upload, returning true before the upload
	 * finishes.
	 */
	private boolean doSave() {

		if ((SocialConnectViewModel.getInstance(mTargetActivity).getfacebookState() != 3)
				&& mDataViewModel.getFacebookToggle()) {
			showAlertDialog("Fout", "Je bent niet ingelogd met Facebook");
		} else if ((SocialConnectViewModel.getInstance(mTargetActivity).gettwitterState() != 3)
				&& mDataViewModel.getTwitterToggle()) {
			showAlertDialog("Fout", "Je bent niet ingelogd met Twitter");
		} else {

			// Doubled before the cast, so 4.5 stars becomes 9.
			mApp.getRunData().emiScore = (int) (mDataViewModel.getStars() * 2);
			mApp.getRunData().uitrustingId = mDataViewModel.getGear();

			Log.d(TAG, "time = " + mDataViewModel.getEditTime());
			Log.d(TAG, "distance = " + mDataViewModel.getEditDistanceInMeters());
			Log.d(TAG, "emi score = " + mDataViewModel.getStars());
			Log.d(TAG, "gear id = " + mDataViewModel.getGear());
			Log.d(TAG, "comments = " + mDataViewModel.getComments());
			Log.d(TAG, "facebooktoggle = " + mDataViewModel.getFacebookToggle());
			Log.d(TAG, "twittertoggle = " + mDataViewModel.getTwitterToggle());

			startTijdOpslaan();
			return true;
		}
		return false;
	}

	public Command getEditTimeCommand() {
		if (mEditTimeCommand != null)
			return mEditTimeCommand;

		mEditTimeCommand = new Command() {
			@Override
			public boolean Invoke(final View context, final Object... parameters) {
				return doEditTime();
			}
		};

		return mEditTimeCommand;
	}

	private boolean doEditTime() {
		return true;
	}

	public Command getEditSaveChangesCommand() {
		if (mEditSaveChangesCommand != null)
			return mEditSaveChangesCommand;

		mEditSaveChangesCommand = new Command() {
			@Override
			public boolean Invoke(final View context, final Object... parameters) {
				return doSaveChanges();
			}
		};

		return mEditSaveChangesCommand;
	}

	private boolean doSaveChanges() {
		return true;
	}

	public Command getSaveCommentsCommand() {
		if (mSaveCommentsCommand != null)
			return mSaveCommentsCommand;

		mSaveCommentsCommand = new Command() {
			@Override
			public boolean Invoke(final View context, final Object... parameters) {
				return doSaveComments();
			}
		};

		return mSaveCommentsCommand;
	}

	/**
	 * Copies the bound comments into the shared run data; nothing is uploaded here.
	 */
	private boolean doSaveComments() {
		mApp.getRunData().userComments = mDataViewModel.getComments();
		return true;
	}

	public Command getTimePickerCommand() {
		if (mTimePickerCommand != null)
			return mTimePickerCommand;

		mTimePickerCommand = new Command() {
			@Override
			public boolean Invoke(final View context, final Object... parameters) {
				return showTimePicker();
			}
		};

		return mTimePickerCommand;
	}

	/**
	 * Uploads, under the run's backup id, a model built from the run data and the two share
	 * toggles; the listener hears of the outcome.
	 */
	public void startTijdOpslaan() {
		Log.i("OPSLAAN", "Tijd wordt opgeslagen...");
		mBackupManager.saveActivityOnline(mApp.getRunData().getBackupId(), mBackupManager
				.runDataToModel(mDataViewModel.getFacebookToggle(),
						mDataViewModel.getTwitterToggle()), new ApiCallback<TijdOpslaanModel>() {

			@Override
			public void onSuccess(final TijdOpslaanModel genericModel) {

				final BaseApplication app = mApp;

				app.getRunData().stop();

				app.setForceReloadProfiel(true);

				// Discarding happens before reset(), so getBackupId() is read while the run data
				// still describes the run just uploaded.
				mBackupManager.discardBackup(app.getRunData().getBackupId());
				app.getRunData().reset();
				app.getRunData().resetInschrijving();
				app.getRunData().resetTegelState();
				Log.i("OPSLAAN", "Tijd is online opgeslagen.");

				Log.i("OPSLAAN", "Tijd is opgeslagen en status geupdate.");
				mActivitySaveListener.activitySavedSucces();
			}

			// On failure nothing is cleared, so the run data and its local backup remain as they
			// were.
			@Override
			public void onFailure(final Throwable error) {
				mActivitySaveListener.activitySavedFailed();
			}
		});
	}

	/**
	 * Show a dialog to display the current time so that the user can change it
	 */
	protected boolean showTimePicker() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		final TimeWithSecondsPicker timepicker = new TimeWithSecondsPicker(mContext, null);

		// extract time into calendar
		final Calendar cal = Calendar.getInstance();
		// Splits the running time into clock fields on a dummy date; 3725 seconds gives hour 1,
		// minute 2, second 5.
		final int tijdInSecondes = (int) mApp.getRunData().getRunningTime();
		cal.set(1, 0, 1, ((tijdInSecondes / 3600)), ((tijdInSecondes / 60) % 60), (tijdInSecondes % 60));

		timepicker.setCalender(cal);

		builder.setView(timepicker);
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				final Calendar cal = timepicker.getCalendar();
				// Rebuilds seconds from the picked clock fields, so 1:02:05 gives 3600 + 120 + 5 =
				// 3725; the edit field is then refreshed from the new running time.
				final int secondes = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60
						+ cal.get(Calendar.SECOND);

				// update the runningTime in the rundata.
				mApp.getRunData().setRunningTime(secondes);

				mDataViewModel.setEditTime(RunDataFormatter.getRunningTimeFormatted());
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});

		builder.show();

		return true;
	}

	/**
	 * Uses the FragmentActivity rather than mContext; a BadTokenException, thrown when the
	 * activity window can no longer show dialogs, is logged and leaves mProgressDialog unchanged.
	 */
	protected void showProgress() {
		try {
			mProgressDialog = ProgressDialog.show(mTargetActivity, getString(R.string.saving),
					getString(R.string.saving));
		} catch (final WindowManager.BadTokenException ex) {
			Log.e(TAG, "Error showing progress", ex);
		}
	}

	protected void hideProgress() {
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (final Exception ex) {
				Log.e(TAG, "Error hiding progress", ex);
			}
			// Cleared even when dismiss throws, so a later hideProgress call does nothing.
			mProgressDialog = null;
		}
	}

	/**
	 * Uses mContext, so the view model must be attached; while a dialog from this method is open,
	 * further messages are dropped, not queued.
	 */
	public void showAlertDialog(final String title, final String message) {
		// Suppresses stacked dialogs. The flag is cleared in the OK handler or when the dialog is cancelled.
		if (!errorDialogShowing) {
			errorDialogShowing = true;
			new AlertDialog.Builder(mContext).setTitle(title).setMessage(message).setNeutralButton(
					getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							errorDialogShowing = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(final DialogInterface dialog) {
							errorDialogShowing = false;
						}
					}).show();
		}
	}
}

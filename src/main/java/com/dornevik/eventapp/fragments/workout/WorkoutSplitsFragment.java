/*
 * Shows the current run's splits in a RecyclerView. When the run's registration has exercises
 * ("oefeningen"), it shows one row per exercise; otherwise it shows interval rows by time or by
 * distance. The app's RunData supplies an IntervalCalculator, which sends numbered messages to
 * handlerIntervallen. The handler applies list changes on the main thread and refreshes the
 * adapter, the header labels or the scroll position. The interval type and size come from the
 * audio coach setting. switchToIntervalType chooses the adapter, the column labels and the
 * calculator's type, and updateUiLabels shows whichever header fits the data. The views and the
 * calculator are looked up in onCreateView, and the later methods use them.
 */
package com.dornevik.eventapp.fragments.workout;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.ui.adapters.IntervalOefeningAdapter;
import com.dornevik.eventapp.ui.adapters.IntervalTableAdapter;

import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.IntervalCalculator;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.ui.SimpleDividerItemDecoration;

public class WorkoutSplitsFragment extends Fragment {
	private static final String TAG = "SplitFragment";
    private Context mContext;
    private EventApp mApp;

    /**
     * Only one progress dialog is referenced at a time, because showProgressDialog hides the
     * previous one first.
     */
    private ProgressDialog progress;

	/**
	 * Holds either an IntervalOefeningAdapter or an IntervalTableAdapter; switchToIntervalType
	 * replaces it only when the kind has to change.
	 */
	private RecyclerView.Adapter adapter;

	// interval type: 0 = time, 1 = distance
	private int intervalTypeFromSettings = 1;
	/**
	 * Seconds when the type is 0 and metres when it is 1; the default, with type 1, is 1000
	 * metres.
	 */
	private int intervalValueFromSettings = 1000;

    private RecyclerView mRecyclerView;
	private TextView lblEmpty;
    private TextView lblPrimary;
	private TextView lblSecondary;
	private LinearLayout pnlHeader;
    private TextView pnlHeaderHeartRate;
	private LinearLayout pnlOefeningHeader;
	/**
	 * The calculator is shared through RunData; this fragment registers handlerIntervallen on it
	 * to receive its messages.
	 */
	private IntervalCalculator intervalCalculator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
        // The application is cached here because onCreateView, the handler and the public methods
        // all go through it.
        mApp = (EventApp)getActivity().getApplication();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.workout_splits_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_activity_split));

        mRecyclerView = (RecyclerView)v.findViewById(R.id.activitySplitTable);
		lblEmpty = (TextView)v.findViewById(R.id.lblEmpty);
		lblPrimary = (TextView)v.findViewById(R.id.primary);
		lblSecondary = (TextView)v.findViewById(R.id.secondary);
		pnlHeader = (LinearLayout)v.findViewById(R.id.pnlHeader);
        pnlHeaderHeartRate = (TextView) v.findViewById(R.id.workout_splits_header_heartrate);
        pnlOefeningHeader = (LinearLayout)v.findViewById(R.id.pnlOefeningHeader);

        intervalCalculator = mApp.getRunData().getIntervalCalculator();
        intervalCalculator.setHandler(handlerIntervallen);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter can still be null at this point; switchToDefaultIntervalType below sets the
        // real adapter.
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(mContext));

        // initialize the audio intervals
		loadSelectedIntervalStateFromSettings();
		// Must come after loadSelectedIntervalStateFromSettings, because it applies the two fields
		// that method fills.
		switchToDefaultIntervalType();

		return v;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (intervalCalculator != null) {
            // Unregisters the handler so the calculator stops sending messages to this fragment's
            // views.
            intervalCalculator.setHandler(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (intervalCalculator == null) {
            // Fetches the calculator again if it was never set.
            intervalCalculator = mApp.getRunData().getIntervalCalculator();
        }
    }

    /**
     * Asks only when the exercise adapter is showing and the run is running; otherwise nothing
     * happens. position indexes DataPointSafe.getOefeningen(), and the dialog message ends with
     * that exercise's name followed by "\"?".
     */
    public void springNaarOefening(int position) {
		// deze alleen doen als er een oefeningen adapter zit!
		RunData runData = mApp.getRunData();
		if (adapter instanceof IntervalOefeningAdapter && runData.isRunning()) {
            final int pos = position;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(mApp.getString(R.string.activity_split_change_exercise_dialog_title))
					.setMessage(mApp.getString(R.string.activity_split_change_exercise_dialog_message) + ((IntervalBucket) DataPointSafe.getOefeningen().get(pos)).oefeningName + "\"?")
					.setCancelable(true)
					.setPositiveButton(mApp.getString(nl.sybelix.common.R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Only the positive button switches the exercise; cancel just closes
							// the dialog.
							switchIntervalSelected(pos);
							dialog.dismiss();
						}
					})
					.setNegativeButton(mApp.getString(nl.sybelix.common.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void showProgressDialog() {
		hideProgressDialog();
		try{
            progress = ProgressDialog.show(getActivity(), mApp.getString(R.string.activity_split_calculating_dialog_title), mApp.getString(R.string.activity_split_calculating_dialog_message));
        }
		catch (WindowManager.BadTokenException ex){
			Log.i(TAG, "BadTokenException! "+ex.getMessage());
		}
	}

	private void hideProgressDialog() {
		Log.i(TAG, "hideProgressDialog called.");
		if (progress != null) {
			try {
				progress.dismiss();
			}
			catch (Exception ex) {
				Log.i(TAG, "Exception "+ex.getMessage());
			}
			// Cleared even when dismiss throws, so a later hide does not try the same dialog
			// again.
			progress = null;
		}
	}

	private void switchIntervalSelected(int position) {
        RunData runData = mApp.getRunData();
        // Marks the chosen exercise as active and stores a correction offset equal to its start
        // time minus the current running time. For example, startTime 600 with running time 450
        // gives an offset of 150. The calculator then drops the current exercise, and the run's
        // current distance, time and speed become the starting values for the next measurement.
        IntervalBucket oefening = (IntervalBucket) DataPointSafe.getOefeningen().get(position);
		oefening.active = true;
		runData.oefeningCorrectieOffsetTime = (int) (oefening.startTime - runData.getRunningTime());
		intervalCalculator.deselectCurrentOefening();
		intervalCalculator.getOefeningenState().prevDistance = runData.getDistance();
		intervalCalculator.getOefeningenState().prevTime = runData.getRunningTime();
		intervalCalculator.getOefeningenState().prevSpeed = runData.getSpeed();
	}

	private void loadSelectedIntervalStateFromSettings() {
		// Maps the setting string to a type and a value, for example "5min" gives type 0 with 300
		// seconds and "1mi" gives type 1 with 1609 metres (1609.344 rounded down). An unrecognised
		// string leaves the previous values in place.
		String audioCoachInterval = mApp.getSettings().getAudioCoachInterval();

		if (audioCoachInterval.equals("1min")) {
			intervalTypeFromSettings = 0;
			intervalValueFromSettings = 60;
		}
		else if (audioCoachInterval.equals("5min")) {
			intervalTypeFromSettings = 0;
			intervalValueFromSettings = 300;
		}
		else if (audioCoachInterval.equals("10min")) {
			intervalTypeFromSettings = 0;
			intervalValueFromSettings = 600;
		}
		else if (audioCoachInterval.equals("500m")) {
			intervalTypeFromSettings = 1;
			intervalValueFromSettings = 500;
		}
		else if (audioCoachInterval.equals("1km")) {
			intervalTypeFromSettings = 1;
			intervalValueFromSettings = 1000;
		}
		else if (audioCoachInterval.equals("5km")) {
			intervalTypeFromSettings = 1;
			intervalValueFromSettings = 5000;
		}
		else if (audioCoachInterval.equals("10km")) {
			intervalTypeFromSettings = 1;
			intervalValueFromSettings = 10000;
		}
		else if (audioCoachInterval.equals("500yd")) {
			intervalTypeFromSettings = 1;
			intervalValueFromSettings = 457; // 500 yards in meters
		}
		else if (audioCoachInterval.equals("1mi")) {
			intervalTypeFromSettings = 1;
			intervalValueFromSettings = 1609; // miles in meters
		}
		else if (audioCoachInterval.equals("5mi")) {
			intervalTypeFromSettings = 1;
			intervalValueFromSettings = 8046; // 5 miles in meters
		}
	}

    public void clearAndRemoveAllSessionData() {
        // Does nothing unless the fragment is added. Otherwise it clears the calculator, refreshes
        // the rows and reapplies the value and type from the settings.
        if (isAdded()) {
            Log.i(TAG, "clearAndRemoveAllSessionData called");
            intervalCalculator.clear(true);
            adapter.notifyDataSetChanged();
            switchToDefaultIntervalType();
        }
    }

    public void prepareTraining() {
        Log.i(TAG, "prepareTraining called");
        // With exercises, the calculator is cleared and the stored type is applied. Without them,
        // the settings are read again first, so the current audio coach choice decides the table's
        // type.
        if (mApp != null && mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().hasOefeningen()) {
            intervalCalculator.clear();
            switchToIntervalType(intervalTypeFromSettings);
        } else if (mApp != null) {
            // the split chosen in the setup tab: the table shows its type
            loadSelectedIntervalStateFromSettings();
            switchToIntervalType(intervalTypeFromSettings);
        }
        updateUiLabels();
    }

	private void switchToDefaultIntervalType() {
		// The interval size is set on the calculator before the type is switched.
		intervalCalculator.setIntervalValue(intervalValueFromSettings);
		switchToIntervalType(intervalTypeFromSettings);
	}

	private void switchToIntervalType(final int newIntervalType) {
		Log.i(TAG, "switchToIntervalType called: "+newIntervalType);
		if (mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().hasOefeningen()) {
			// Keeping an adapter of the right kind means a repeated call only refreshes its data.
			if (!(adapter instanceof IntervalOefeningAdapter)) { // only create the adapter if it is not already present
				Log.i(TAG, "switching adapter to Oefeningen");
				adapter = new IntervalOefeningAdapter(mApp, mContext, DataPointSafe.getOefeningen());

                mRecyclerView.setAdapter(adapter);
			}
			// Loads the registration's exercises into the calculator as intervals before the rows
			// are refreshed.
			intervalCalculator.initOefeningenAlsIntervallen(mApp.getRunData().getInschrijving().Oefeningen, true);
			adapter.notifyDataSetChanged();
		}
		else {
			if (!(adapter instanceof IntervalTableAdapter)) {// only create the adapter if it is not already present
				Log.i(TAG, "switching adapter to Intervallen");
				adapter = new IntervalTableAdapter(mApp, mContext, DataPointSafe.getIntervals());

                mRecyclerView.setAdapter(adapter);
			}

			((IntervalTableAdapter) adapter).toggle(newIntervalType);

			// Type 1 (distance) puts distance in the first column and time in the second; any
			// other value reverses them.
			if (newIntervalType == 1) {
                lblPrimary.setText(getString(nl.sybelix.common.R.string.distance));
                lblSecondary.setText(getString(nl.sybelix.common.R.string.time));
			}
			else {
                lblPrimary.setText(getString(nl.sybelix.common.R.string.time));
				lblSecondary.setText(getString(nl.sybelix.common.R.string.distance));
			}
			adapter.notifyDataSetChanged();
		}
		// The calculator's type is set in both branches, also when exercises are shown.
		intervalCalculator.setIntervalType(newIntervalType);
		updateUiLabels();
	}

    private void updateUiLabels() {
        // Shows one of three states: the exercise header when there are exercises; otherwise the
        // empty label when there are no intervals yet, or the interval header. In the interval
        // header, the heart-rate column appears only when the run has heart-rate data.
        if (mApp != null && mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().hasOefeningen()) {
            pnlHeader.setVisibility(View.GONE);
            pnlOefeningHeader.setVisibility(View.VISIBLE);
            lblEmpty.setVisibility(View.GONE);
        }
        else {
            // These views are null until onCreateView has run, so the method returns early then.
            if (pnlOefeningHeader == null || lblEmpty == null) {
                // heeft geen view...
                return;
            }
            pnlOefeningHeader.setVisibility(View.GONE);
            if (DataPointSafe.getIntervalSize() == 0) {
                lblEmpty.setVisibility(View.VISIBLE);
                pnlHeader.setVisibility(View.GONE);
            }
            else {
                lblEmpty.setVisibility(View.GONE);
                pnlHeader.setVisibility(View.VISIBLE);
                pnlHeaderHeartRate.setVisibility(mApp.getRunData().hasHeartRateData()? View.VISIBLE: View.GONE);
            }
        }
    }

	private void scrollMyListViewToBottom() {
		if (adapter instanceof IntervalTableAdapter) { // in case we're not in the intervalTable view, just don't
            // Posted so the scroll happens after the RecyclerView has handled the data change.
            // With 5 rows it scrolls to position 4; with one row or none it does not scroll.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter.getItemCount() > 1) {
                        mRecyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            });
		}
	}

    // receives the interval calculator's messages on the main thread
    final Handler handlerIntervallen = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 1 and 2 clear the interval or exercise list. Codes 3, 4 and 8 add msg.obj as
            // an interval, an exercise or an intermediate time. Code 5 refreshes the rows, 6 also
            // updates the headers, and 7 scrolls to the last row; any other code is ignored.
            switch (msg.what) {
                case 1: {
                    intervalCalculator.doClearIntervalList();
                    break;
                }
                case 2: {
                    intervalCalculator.doClearOefeningenList();
                    break;
                }
                case 3: {
                    intervalCalculator.doAddInterval((IntervalBucket) msg.obj);
                    break;
                }
                case 4: {
                    intervalCalculator.doAddOefening((IntervalBucket) msg.obj);
                    break;
                }
                case 5: {
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 6: {
                    // The headers are updated before the refresh because the list may have gone
                    // from empty to filled, which changes which panel is visible.
                    updateUiLabels();
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 7: {
                    scrollMyListViewToBottom();
                    break;
                }
                case 8: {
                    intervalCalculator.doAddTussentijd((IntervalBucket) msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    };
}

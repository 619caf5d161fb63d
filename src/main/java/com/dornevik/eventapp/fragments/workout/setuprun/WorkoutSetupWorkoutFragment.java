/*
 * Builds the workout setup screen from a layout, places a split and a speed child fragment into
 * it, lists the selectable target types, and binds the audio-coach and auto-pause switches to the
 * app settings. Tapping a list row opens a target dialog. Both of that dialog's callbacks rebuild
 * the list, so the adapter is recreated after any change. onAttach stores the context and the
 * EventApp, and onCreateView, setSettingsUi and setTargetList all read them, so the fragment must
 * be attached to a BaseActivity before its view is created. The start-training button is shown
 * only when the host is not a WorkoutActivity.
 */
package com.dornevik.eventapp.fragments.workout.setuprun;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.activities.WorkoutActivity;
import com.dornevik.eventapp.ui.adapters.WorkoutSelectTargetAdapter;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;

public class WorkoutSetupWorkoutFragment extends ListFragment {
    /**
     * Context handed to onAttach; used as the Intent source for the start button and passed to the
     * adapter.
     */
    private Context mContext;
    /**
     * Replaced on every setTargetList call; onListItemClick reads the clicked row's target id from
     * whichever adapter is current.
     */
    private WorkoutSelectTargetAdapter mAdapter;
    /**
     * Assigned only when getActivity() is non-null in onAttach; setSettingsUi and the adapter
     * dereference it while the view is built.
     */
    protected EventApp mApp;

    public WorkoutSetupWorkoutFragment() {
        // empty public constructor for android
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException here.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.setActionBarConfig(0);

            mApp = (EventApp) activity.getApplication();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.workout_setup_workout_fragment, container, false);

        AnalyticsWrapper.reportStartScreen("Activity - select target");

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            // New child fragments are created on every onCreateView and placed into containers
            // that belong to this fragment's layout, using the host's replaceFragment with false
            // as the third argument.
            activity.replaceFragment(R.id.workout_select_target_split_container, new WorkoutSetSplitFragment(), false);
            activity.replaceFragment(R.id.workout_setup_workout_speed, new WorkoutSetSpeedSettingFragment(), false);

            // The button launches WorkoutActivity, so it is hidden when that activity is already
            // the host; a host started from a training plan also hides widget_frame.
            if (activity instanceof WorkoutActivity) {
                v.findViewById(R.id.workout_setup_workout_start_training).setVisibility(View.GONE);

                if (((WorkoutActivity) activity).fromTrainingPlan) {
                    v.findViewById(android.R.id.widget_frame).setVisibility(View.GONE);
                }
            } else {
                v.findViewById(R.id.workout_setup_workout_start_training).setVisibility(View.VISIBLE);
            }
        }


        // The listener is attached whether or not the button is visible; it only starts
        // WorkoutActivity from the stored context.
        v.findViewById(R.id.workout_setup_workout_start_training).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, WorkoutActivity.class));
            }
        });

        setSettingsUi(v);

        setTargetList();

        // The Handler posts to the thread running onCreateView; getView() stays null until this
        // method returns, so the scroll to the top is delayed by 500 ms and skipped if the view is
        // gone by then.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View v = getView();
                if (v != null) {
                    v.scrollTo(0, 0);
                }
            }
        }, 500);

        return v;
    }

    private void setTargetList() {
        // Fixed rows whose third argument is the target id handed to the dialog; ids run 0 to 4
        // and then 6, so row position and id differ only for the last row (position 5, HeartRate,
        // gives id 6).
        List<targetViewProperties> targetList = new ArrayList<>();

        targetList.add(new targetViewProperties("Distance & Time", R.drawable.doel_afstand_tijd, 0));
        targetList.add(new targetViewProperties("Distance", R.drawable.doel_afstand, 1));
        targetList.add(new targetViewProperties("Time", R.drawable.doel_tijd, 2));
        targetList.add(new targetViewProperties("Speed", R.drawable.doel_snelheid, 3));
        targetList.add(new targetViewProperties("Calories", R.drawable.doel_calorieen, 4));
        targetList.add(new targetViewProperties("HeartRate", R.drawable.doel_hartslag, 6));

        // A fresh adapter is built and set each time, so a refresh after the dialog is a full
        // rebuild of the rows.
        mAdapter = new WorkoutSelectTargetAdapter(mApp, mContext, targetList);
        setListAdapter(mAdapter);
    }

    private void setSettingsUi(View v) {
        final LinearLayout panelAudioCoach = (LinearLayout) v.findViewById(R.id.workout_select_target_audiocoaching_container);
        final LinearLayout panelAutoPause = (LinearLayout) v.findViewById(R.id.workout_select_target_autopause_container);
        final SwitchCompat switchAudioCoach = (SwitchCompat) v.findViewById(R.id.workout_select_target_audiocoaching_switch);
        final SwitchCompat switchAutoPause = (SwitchCompat) v.findViewById(R.id.workout_select_target_autopause_switch);

        // The switches are initialised before their listeners are attached, so these setChecked
        // calls neither write the settings back nor trigger the auto-pause restart.
        switchAudioCoach.setChecked(mApp.getSettings().enableAudioCoach());
        switchAutoPause.setChecked(mApp.getSettings().enableAutoPause());

        // Each panel click sets the switch to the inverse of the stored setting; the switch's
        // checked-change listener then persists the new value, so the settings are written only in
        // those listeners.
        panelAudioCoach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean oldValue = mApp.getSettings().enableAudioCoach();
                switchAudioCoach.setChecked(!oldValue);
            }
        });

        panelAutoPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean oldValue = mApp.getSettings().enableAutoPause();
                switchAutoPause.setChecked(!oldValue);
            }
        });

        switchAudioCoach.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.getSettings().enableAudioCoach(isChecked);
            }
        });
        switchAutoPause.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.getSettings().enableAutoPause(isChecked);

                // When auto-pause is switched off while in paused state 3, restart the running time.
                if (!isChecked && ActivityViewModel.getInstance().mDataViewModel.getPausedState() == 3) {
                    ActivityViewModel.getInstance().startTijd();
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        super.onListItemClick(listView, view, position, id);
        // The clicked row position is sent as the analytics event value.
        AnalyticsWrapper.sendButtonPressEvent("activity_setup_select_target", (long) position);
        WorkoutSetTargetDialogFragment dlg;
        // The dialog is created from the host activity and the clicked row's target id, e.g.
        // position 3 gives id 3 (Speed).
        if (getActivity() != null && (getActivity() instanceof WorkoutActivity)) {
            dlg = WorkoutSetTargetDialogFragment.newInstance(getActivity(), mAdapter.getItem(position).getTargetId());
        } else {
            dlg = WorkoutSetTargetDialogFragment.newInstance(getActivity(), mAdapter.getItem(position).getTargetId());
        }

        // Guards against newInstance returning null, in which case nothing is shown.
        if (dlg != null) {
            // Setting and dropping a target both rebuild the list, so the rows reflect the new
            // target state either way.
            dlg.setTargetListener(new WorkoutSetTargetDialogFragment.TargetDialogListener() {
                @Override
                public void onTargetSet() {
                    setTargetList();
                }

                @Override
                public void onTargetDropped() {
                    setTargetList();
                }
            });

            dlg.show(getFragmentManager(), "hello");
        }
    }

    /**
     * Public entry point that rebuilds the target list from outside the fragment.
     */
    public void prepareTraining() {
        setTargetList();
    }

    /**
     * Row model read by WorkoutSelectTargetAdapter; as a non-static inner class, each instance
     * keeps a reference to this fragment. Name and image are public fields and also have getters,
     * while the target id is reachable only through getTargetId.
     */
    public class targetViewProperties {
        public int mImageResourceId;
        public String mName;

        private int mTargetId;

        public targetViewProperties(String name, int img, int targetId) {
            mName = name;
            mImageResourceId = img;

            mTargetId = targetId;
        }

        public int getTargetId() {
            return mTargetId;
        }

        public String getName() {
            return mName;
        }

        public int getImageResourceId() {
            return mImageResourceId;
        }
    }
}

/*
 * Lets the user correct the duration and distance of the activity being saved, editing the
 * ActivitySaveViewModel passed in through setViewModel. The duration button and a NumberPicker are
 * bound two-way to EditTime and EditDistanceInMeters, and the unit label and decimal input follow
 * the app's settings. The done button runs the edit-save command, after which the fragment
 * manager's back stack is popped. The screen's options menu is emptied.
 */
package com.dornevik.eventapp.fragments.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvorio.BindingMode;
import com.solvorio.ui.UiBinder;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.ui.propertyBinders.NumberPickerValueProperty;

import nl.jalnedex.solvorio.commands.CommandBinder;
import nl.jalnedex.solvorio.commands.CommandListener;
import nl.jalnedex.core.ui.converters.DistanceConverter;
import nl.jalnedex.core.viewmodels.ActivitySaveViewModel;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.ui.NumberPicker;

public class ActivitySaveTimeEditFragment extends BaseFragment {

    private ActivitySaveViewModel mViewModel;
    private EventApp mApp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The app object is cached for its settings; this uses the onAttach(Activity) overload.
        mApp = (EventApp)activity.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.activity_save_activity_dialog_time, container, false);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_activity_save_edit_time));

        TextView lblEenheid = (TextView) v.findViewById(R.id.lblEenheid);

        // Metric with getActiviteit() returning 2 shows kilometers_short; metric with any other
        // value shows meters_short; non-metric always shows miles_short.
        if (mApp.getSettings().speedUnitIsMetric()) {
            lblEenheid.setText(mApp.getSettings().getActiviteit() == 2 ?
                    getString(nl.sybelix.common.R.string.kilometers_short) :
                    getString(nl.sybelix.common.R.string.meters_short));
        } else {
            lblEenheid.setText(getString(nl.sybelix.common.R.string.miles_short));
        }

        // decimal input only when the distance is shown in kilometers or miles
        NumberPicker mNumberPickerAfstand = (NumberPicker) v.findViewById(R.id.txtEditDistance);
        // Decimals are allowed exactly in the kilometers and miles cases above, so a distance
        // labeled in meters is entered as a whole number.
        mNumberPickerAfstand.setAllowDecimalSeparator(mApp.getSettings().getActiviteit() == 2 || !mApp.getSettings().speedUnitIsMetric());
        mNumberPickerAfstand.increment();


        // btnDuur runs the time picker command, and its text is bound to EditTime further down.
        CommandBinder.bind(v.findViewById(R.id.btnEditTimeDone), mViewModel.getEditSaveChangesCommand());
        CommandBinder.bind(v.findViewById(R.id.btnDuur), mViewModel.getTimePickerCommand());

        mViewModel.getEditSaveChangesCommand().addCommandListener(new CommandListener() {
            @Override
            public void onAfterInvoke()
            {
                // getFragmentManager can return null once the fragment is no longer attached, so
                // the pop is skipped then.
                FragmentManager f = getFragmentManager();
                if (f != null) {
                    f.popBackStack();
                }
            }
        });

        UiBinder.bind(v, R.id.btnDuur, "Text", mViewModel.mDataViewModel, "EditTime", BindingMode.TWO_WAY);
        // Values pass through DistanceConverter between the model's meters and the picker's value.
        UiBinder.bind(
                new NumberPickerValueProperty((NumberPicker) v.findViewById(R.id.txtEditDistance)),
                mViewModel.mDataViewModel,
                "EditDistanceInMeters",
                BindingMode.TWO_WAY,
                new DistanceConverter());

        return v;
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.activity_edit_time);
    }

    @Override
    public int getActionBarConfig() {
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // clear removes every item already in the menu, including items the host or other
        // fragments added, so this screen shows none.
        menu.clear();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        if (item.getItemId() == R.id.action_edit_time) {
            ActivitySaveTimeEditFragment frag = new ActivitySaveTimeEditFragment();
            frag.setViewModel(mViewModel);

            mFragmentListener.replaceFragment(R.id.activity_save_activity_container, frag);
            result = true;

        } else if (item.getItemId() == android.R.id.home) {
            // up navigation is handled as a back press
            getActivity().onBackPressed();
            result = true;
        }

        return result;
    }

    /**
     * Must be called before onCreateView, which dereferences the view model at once.
     */
    public void setViewModel(ActivitySaveViewModel viewModel) {
        mViewModel = viewModel;
    }

}

/*
 * Shows the current workout on an ActivityMapView, with running time, distance and speed labels
 * bound one-way to the shared ActivityViewModel's data view model. onCreate initializes the Maps
 * library before onCreateView creates the map view, pads the Google map and binds the labels. The
 * other lifecycle callbacks forward pause, resume, low memory, state saving and destroy to the map
 * view. The public methods hand session clearing, training preparation, display refresh and
 * interval pins on to the same map view.
 */
package com.dornevik.eventapp.fragments.workout;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvorio.BindingMode;
import com.solvorio.converters.ToStringConverter;
import com.solvorio.ui.UiBinder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.dornevik.eventapp.EventApp;

import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.ui.controls.ActivityMapView;
import nl.jalnedex.core.ui.converters.TimeConverter;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.converters.DpConverter;

public class WorkoutMapFragment extends Fragment {
    private ActivityMapView mMapView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Maps is initialized before any map view exists; a failure is only printed, so
            // fragment creation still goes on.
            MapsInitializer.initialize(getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.workout_map_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_activity_map));

        EventApp app = (EventApp)getActivity().getApplication();

        mMapView = (ActivityMapView)v.findViewById(R.id.activity_map_view);
        // The map view gets the saved state through create before init, following the MapView rule
        // that its onCreate comes first.
        mMapView.create(savedInstanceState);
        mMapView.init(app, null);

        // map ready
        mMapView.getMapView().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    // Padding of 80dp at the top and 50dp at the bottom, converted to pixels for
                    // the screen density, moves the map's controls and camera focus inward.
                    googleMap.setPadding(0, DpConverter.dpToPx(80), 0, DpConverter.dpToPx(50));
                }
            }
        });

        ActivityViewModel viewModel = ActivityViewModel.getInstance();
        // In ONE_WAY mode the label follows RunningTime on the view model, formatted by
        // TimeConverter, and the label never writes back.
        UiBinder.bind(v, R.id.lblTijd, "Text", viewModel.mDataViewModel, "RunningTime", BindingMode.ONE_WAY, new TimeConverter());

        UiBinder.bind(v, R.id.lblAfstand, "Text", viewModel.mDataViewModel, "Distance", BindingMode.ONE_WAY);
        // The "%s" format turns whatever unit value the view model holds into plain label text.
        UiBinder.bind(v, R.id.lblAfstandUnit, "Text", viewModel.mDataViewModel, "DistanceUnit", BindingMode.ONE_WAY, new ToStringConverter("%s"));

        UiBinder.bind(v, R.id.lblSnelheid, "Text", viewModel.mDataViewModel, "Speed", BindingMode.ONE_WAY);
        UiBinder.bind(v, R.id.lblSnelheidUnit, "Text", viewModel.mDataViewModel, "SpeedUnit", BindingMode.ONE_WAY, new ToStringConverter("%s"));

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMapView != null) {
            mMapView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            mMapView.pause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMapView != null) {
            // The map view's state is saved into the same bundle that create receives after the
            // fragment is recreated.
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        mMapView.lowMemory();
        super.onLowMemory();
    }

    @Override
    public void onResume() {
        mMapView.resume();
        super.onResume();
    }

    /**
     * These forwarding methods do nothing while mMapView is still null, so they can be called
     * before onCreateView has run.
     */
    public void clearAndRemoveAllSessionData() {
        if (mMapView != null) {
            mMapView.clearAndRemoveAllSessionData();
        }
    }

    public void prepareTraining() {
        if (mMapView != null) {
            mMapView.prepareTraining();
        }
    }

    public void updateDisplay() {
        if (mMapView != null) {
            mMapView.updateDisplay();
        }
    }

    public void createMapPin(final IntervalBucket interval) {
        // the pin has to be created on the main thread
        Handler uiHandler = new Handler(getContext().getMainLooper());

        Runnable uiRunnable = new Runnable() {
            @Override
            public void run() {
                mMapView.createMapPin(interval);
            }
        };
        uiHandler.post(uiRunnable);
    }
}

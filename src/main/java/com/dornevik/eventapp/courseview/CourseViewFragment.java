/*
 * Shows a map of the event course with its points of interest, a race picker, and two linked
 * pagers: a large card pager and a strip of small items. The pagers stay in step with each other
 * and with the map. Once the map view delivers the map, a map helper loads the course and calls
 * back through setTracks, setPois, displayError and the marker and info-window callbacks. A race
 * choice, a marker click, a page change in either pager and a tap on a small item all lead into
 * showPoi, whose mSettingUi flag stops the pager listeners from passing the selection back and
 * forth.
 */
package com.dornevik.eventapp.courseview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.MapCourseHelper;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.interfaces.MapHelperListener;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.ui.adapters.CourseViewPagerAdapter;
import com.dornevik.eventapp.ui.adapters.SharedSpinnerAdapter;
import com.dornevik.eventapp.ui.controls.ScalePageTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.ui.CustomViewPager;
import nl.sybelix.common.util.ScreenUtil;

import timber.log.Timber;

public class CourseViewFragment extends BaseFragment implements CourseViewPagerAdapter.CourseViewFragmentListener,
        MapHelperListener, CourseViewFilterDialogFragment.FilterDialogInterface {

    /**
     * These views are filled in by ButterKnife.bind in onCreateView, and the callbacks that touch
     * them assume the fragment's view has been created.
     */
    @BindView(R.id.course_view_map_view)
    MapView mMapView;
    @BindView(R.id.shared_toolbar)
    Toolbar mToolbar;
    @BindView(R.id.course_view_hidden_course_msg)
    TextView mHiddenCourseMessage;
    @BindView(nl.jalnedex.core.R.id.shared_progress_bar)
    ProgressBar mProgressBar;
    @BindView(R.id.course_view_viewpager)
    ViewPager mViewPager;
    @BindView(R.id.course_view_small_viewpager)
    CustomViewPager mSmallViewPager;
    @BindView(R.id.course_view_loading_panel)
    LinearLayout loadingPanel;
    @BindView(R.id.course_view_error_panel)
    LinearLayout errorPanel;

    /**
     * Every point of interest last delivered for the current race, including those outside the
     * tour. The list is kept so that their markers can be removed before the next set replaces it.
     */
    private List<EventRacesModel.PointOfInterestSummary> filteredPois;
    private CourseViewPagerAdapter mPagerAdapter;
    private CourseViewPagerAdapter mSmallPagerAdapter;
    /**
     * Re-entrancy guard for showPoi. It is true while showPoi moves the pagers, so the page-change
     * callbacks this triggers return at once.
     */
    private boolean mSettingUi;
    /**
     * Spinner index of the chosen race, -1 until one is picked. It is applied again whenever the
     * race list is rebuilt.
     */
    private int mCurrentlySelectedRacePosition = -1;
    /**
     * Null until getMapAsync delivers the map. displayError and addPoisToInterface use it
     * directly, so they rely on being called after the map is ready.
     */
    private GoogleMap mMap;
    /**
     * Created in configureMap once the map is ready. The filter menu action does nothing while
     * this is null.
     */
    private MapCourseHelper mMapHelper;
    /**
     * Choices from the last dismissed filter dialog, handed back to the next dialog. Null means no
     * choice has been made for the current race.
     */
    private HashMap<Integer, Boolean> mFilteredHashMap;

    @Override
    public int getActionBarConfig() {
        return 2;
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public String getActionBarTitle() {
        return this.getString(nl.sybelix.common.R.string.course_map);
    }

    public CourseViewFragment() {
        mPagerAdapter = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity is cast to both listener interfaces, so a host activity that implements
        // neither or only one of them throws ClassCastException.
        Activity activity = getActivity();

        if (activity != null) {
            mFragmentListener = (FragmentListener) activity;
            mActionBarFragmentListener = (ActionBarFragmentListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.course_view_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_event_course_view));
        ButterKnife.bind(this, v);
        setHasOptionsMenu(true);

        // The map view's own state lives in a nested bundle written by onSaveInstanceState.
        // MapView has to receive onCreate before its other forwarded lifecycle calls.
        Bundle mapViewSaveState = (savedInstanceState != null) ? savedInstanceState.getBundle("mapViewSaveState") : null;

        mMapView.onCreate(mapViewSaveState);

        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.VISIBLE);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // When the page changes, we also want to 'click' on a point of interest
                // That way, we can show the balloon and update the other viewpager
                showPoi(mPagerAdapter.getCurrentItem(mViewPager.getCurrentItem()), true, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Sets the spacing of the small pager. The dimen resource holds a divisor, and the page
        // margin is minus the screen width divided by it. With a 1080 px screen and a divisor of
        // 5.0 this gives -216 px, pulling neighbouring pages 216 px closer together.
        TypedValue outValue = new TypedValue();

        getResources().getValue(com.sybelix.trainingplans.R.dimen.courseview_smallviewpager_margin, outValue, true);
        float value = outValue.getFloat();
        int offset = (int) (ScreenUtil.getScreenSize(getContext()).x / value);
        int negativeOffset = 0 - offset;

        mSmallViewPager.setPageMargin(negativeOffset);
        // Keeps up to six pages on each side of the current one alive.
        mSmallViewPager.setOffscreenPageLimit(6);
        mSmallViewPager.setOnPageChangeListener(new mSmallViewPagerOnPageChangeListener());
        mSmallViewPager.setPageTransformer(true, new ScalePageTransformer());
        // Taps on the small pager go to the touch listener below first, and it decides whether the
        // pager still handles them.
        mSmallViewPager.setOnTouchListener(new smallViewPagerOnInterceptTouchEvent());

        // The view pagers don't save their own state
        mViewPager.setSaveEnabled(false);
        mSmallViewPager.setSaveEnabled(false);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map arrives asynchronously, so configureMap only runs once it is available.
        if (null != mMapView) {
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    configureMap();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies outState's current entries into a separate bundle for the map view. That bundle
        // is stored under "mapViewSaveState" and read back in onCreateView.
        Bundle mapViewSaveState = new Bundle(outState);

        if (mMapView != null) {
            mMapView.onSaveInstanceState(mapViewSaveState);
        }

        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    private void configureMap() {
        // The loading panel stays up until setPois delivers points and clears it.
        setBusyIndicator(true);

        if (mMap != null) {
            mMapHelper = new MapCourseHelper(this.mMapView, mMap, this.getActivity());
            mMapHelper.setListener(this);
            mMapHelper.setMapListeners();
            // Starts loading the course. The results come back through setTracks, setPois and
            // displayError.
            mMapHelper.getRaceCourse(-2, true);
            //to make room for pager
            mMap.setPadding(0, 0, 0, DpConverter.dpToPx(150.0F));
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mMapView != null) {
            mMapView.onLowMemory();
        }

        // After the map view is told about low memory, the whole app is restarted through
        // EventApp.
        EventApp.getApp().restart();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            mMapView.onPause();
        }

        // The helper exists only after the map is ready, so pauses and resumes that come earlier
        // reach only the map view.
        if (mMapHelper != null) {
            mMapHelper.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMapView != null) {
            mMapView.onResume();
        }

        if (mMapHelper != null) {
            mMapHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.coursemap_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter needs the helper's points for the current track, so this menu item is ignored
        // until the map is ready.
        if (item.getItemId() == R.id.action_filter && mMapHelper != null) {
            CourseViewFilterDialogFragment filterDialog = new CourseViewFilterDialogFragment();
            // Passes the previous choices, which are null after a race change, together with every
            // point of the current track. The dialog answers through onFilterDialogDismissed.
            filterDialog.occupyList(this, this.getContext(), this.mFilteredHashMap, this.mMapHelper.getAllPoisForCurrentTrack());
            filterDialog.show(this.getFragmentManager(), filterDialog.getTag());

            AnalyticsWrapper.sendButtonPressEvent(getString(nl.sybelix.common.R.string.analytics_button_press_course_map_view_filter));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTracks(EventRacesModel result) {
        addTracksToNavList(result);
    }

    @Override
    public void onMarkerClicked(EventRacesModel.PointOfInterestSummary filteredPoi) {
        showPoi(filteredPoi, true, true);
    }

    @Override
    public void setPois(List<EventRacesModel.PointOfInterestSummary> result) {
        setBusyIndicator(false);
        addPoisToInterface(result);
    }

    @Override
    public void onInfoWindowClicked(EventRacesModel.PointOfInterestSummary pointOfInterestSummary) {
        showDetailFragment(pointOfInterestSummary, null);
    }

    @Override
    public void displayError(int messageId) {
        loadingPanel.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);
        // A messageId of 0 means there is nothing to report: the error panel is hidden and the
        // bottom map padding is dropped, because the pager is hidden as well. Any other id is
        // shown as text in the error panel, and the 150 dp padding is kept.
        if (messageId == 0) {
            mMap.setPadding(0, 0, 0, 0);
            errorPanel.setVisibility(View.GONE);
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        mMap.setPadding(0, 0, 0, DpConverter.dpToPx(150.0F));
        errorPanel.setVisibility(View.VISIBLE);
        ((TextView) errorPanel.findViewById(R.id.course_view_error_panel_text_view)).setText(messageId);
    }

    /**
     * Opens the detail screen only when the point has an image or a description to show. A null
     * summary is ignored.
     */
    private void showDetailFragment(EventRacesModel.PointOfInterestSummary summary, View v) {
        if (summary == null) {
            return;
        }

        if (summary.ImageUrl != null || summary.Description != null) {
            mFragmentListener.replaceFragment(R.id.main_activity_container, CourseViewDetailFragment.newInstance(summary));
        }
    }

    /**
     * Takes the previous points' markers off the map and skips points that have no marker.
     */
    private void removePois() {
        if (null == filteredPois || filteredPois.isEmpty()) {
            return;
        }

        for (EventRacesModel.PointOfInterestSummary filteredPoi : filteredPois) {
            if (filteredPoi.Marker != null)
                filteredPoi.Marker.remove();
        }
    }

    private void addTracksToNavList(EventRacesModel mEventRacesModel) {
        View v = getView();
        if (v == null) {
            return;
        }

        Spinner raceSpinner = (Spinner) v.findViewById(R.id.course_view_spinner);

        // Nothing is set up unless the model has at least one race and the layout contains the
        // spinner.
        if (mEventRacesModel != null && mEventRacesModel.Races != null && !mEventRacesModel.Races.isEmpty() && raceSpinner != null) {
            ArrayList<String> nameList = new ArrayList<>();
            for (EventRacesModel.EventRaceSummary race : mEventRacesModel.Races) {
                nameList.add(race.Name);
            }
            raceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Shows only the chosen race on the map and clears the filter choices. The
                    // hidden-course message is shown only for races that should be kept secret.
                    EventRacesModel.EventRaceSummary race = mEventRacesModel.Races.get(position);
                    if (race != null) {
                        mMapHelper.displaySingleRace(race.Id, true);
                        // The race is shown with all its points, so the filter starts anew from its types.
                        mFilteredHashMap = null;
                        if (mHiddenCourseMessage != null) {
                            mHiddenCourseMessage.setVisibility(race.shouldKeepSecret() ? View.VISIBLE : View.GONE);
                        }
                    }

                    mCurrentlySelectedRacePosition = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            SharedSpinnerAdapter adapter = new SharedSpinnerAdapter(getContext(), nameList, R.layout.course_view_spinner_item, R.layout.shared_spinner_dropdown_item);
            raceSpinner.setAdapter(adapter);

            // Selects the earlier choice again when the list is rebuilt, so a repeated setTracks
            // keeps the user's race.
            if (mCurrentlySelectedRacePosition != -1) {
                raceSpinner.setSelection(mCurrentlySelectedRacePosition);
            }
        }
    }

    private void addPoisToInterface(List<EventRacesModel.PointOfInterestSummary> result) {
        // Old markers must be removed before filteredPois is replaced, because afterwards nothing
        // refers to them.
        removePois();

        filteredPois = result;

        // Only points included in the tour get a page in the pagers. The full list is still kept
        // in filteredPois.
        List<EventRacesModel.PointOfInterestSummary> filteredIncludedInTourPois = new ArrayList<>();

        for (EventRacesModel.PointOfInterestSummary poi : filteredPois) {
            if (poi.IncludeInTour) {
                filteredIncludedInTourPois.add(poi);
            }
        }

        // With no tour points, the pager area is hidden and the padding removed. Otherwise 150 dp
        // of bottom padding keeps the map content above the pager.
        if (filteredIncludedInTourPois.isEmpty()) {
            displayError(0);
        } else {
            //to make room for pager
            mMap.setPadding(0, 0, 0, DpConverter.dpToPx(150.0F));
        }

        // Both pagers get the same list, so an index means the same point in each. The last
        // argument differs between the large and the small pager.
        mPagerAdapter = new CourseViewPagerAdapter(getContext(), this, filteredIncludedInTourPois, false);
        mViewPager.setAdapter(mPagerAdapter);

        mSmallPagerAdapter = new CourseViewPagerAdapter(getContext(), this, filteredIncludedInTourPois, true);
        mSmallViewPager.setAdapter(mSmallPagerAdapter);
    }

    /**
     * showSmallViewPager and showViewPager choose which pagers to move, and the calling pager is
     * left alone. For example, a swipe on the large pager calls with (true, false) and moves only
     * the small pager, while a marker click moves both.
     */
    private void showPoi(EventRacesModel.PointOfInterestSummary pointOfInterestSummary, boolean showSmallViewPager, boolean showViewPager) {

        if (mSettingUi) {
            return;
        }

        Timber.d("Showing poi with id " + pointOfInterestSummary);
        // setCurrentItem below fires onPageSelected, which calls showPoi again. The flag makes
        // those nested calls return at once, so the two pagers do not keep updating each other.
        mSettingUi = true;

        mMapHelper.showMapPin(pointOfInterestSummary.Id);

        // The pagers hold only tour points, so a point outside the tour just gets its map pin
        // shown.
        if (showSmallViewPager && pointOfInterestSummary.IncludeInTour) {
            mSmallViewPager.setCurrentItem(mSmallPagerAdapter.getIndexOfItem(pointOfInterestSummary.Id));
        }

        if (showViewPager && pointOfInterestSummary.IncludeInTour) {
            mViewPager.setCurrentItem(mPagerAdapter.getIndexOfItem(pointOfInterestSummary.Id));
        }

        mSettingUi = false;
    }

    /**
     * Busy shows the progress bar and loading panel and hides the pager, and not busy does the
     * reverse. The error panel is hidden in both cases.
     */
    private void setBusyIndicator(boolean isBusy) {
        mProgressBar.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        errorPanel.setVisibility(View.GONE);
        loadingPanel.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        mViewPager.setVisibility(isBusy ? View.GONE : View.VISIBLE);
    }

    @Override
    public void pagerViewClicked(View v) {
        // Opens details for the point that the large pager currently shows.
        showDetailFragment(mPagerAdapter.getCurrentItem(mViewPager.getCurrentItem()), v);
    }

    @Override
    public void onFilterDialogDismissed(HashMap<Integer, Boolean> filteredMarkersEnabledDictionary) {
        // The choices are stored so the next filter dialog starts from them, and then they are
        // applied to the markers.
        this.mFilteredHashMap = filteredMarkersEnabledDictionary;
        this.mMapHelper.filterPoisForDisplay(filteredMarkersEnabledDictionary);
    }

    /**
     * Listens to page change events on the small viewpager and takes care of showing a new point of interest.
     */
    private class mSmallViewPagerOnPageChangeListener implements CustomViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Do nothing.
        }

        @Override
        public void onPageSelected(int position) {
            // A page change in the small strip moves only the large pager and the map pin.
            showPoi(mSmallPagerAdapter.getCurrentItem(position), false, true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Do nothing.
        }
    }

    /**
     * When a user taps on one of the items in the small viewpager, that map item should be displayed in big,
     * just as if the user swiped there.
     */
    private class smallViewPagerOnInterceptTouchEvent implements View.OnTouchListener {

        /**
         * onDown returns true so the detector keeps tracking the gesture. onFling returns false,
         * so the release of a fling is left to the pager.
         */
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }
        };

        private final GestureDetector gestureScanner = new GestureDetector(simpleOnGestureListener);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only a quick release counts as a tap. The detector must report the gesture as
            // handled, the event must be ACTION_UP, and less than 500 ms may pass since the press.
            // Anything else returns false, so the pager scrolls as usual.
            if (gestureScanner.onTouchEvent(event)) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (event.getEventTime() - event.getDownTime() < 500) {
                        int screenWidthInPix = ScreenUtil.getScreenSize(getContext()).x;
                        int tappedX = (int) event.getX();
                        int itemsOnDisplay = getResources().getInteger(R.integer.courseview_smallviewpager_amount_on_display);
                        int centerOffset;

                        // centerOffset is the slot index of the middle item: 2 when five items are
                        // on display, otherwise 3.
                        if (itemsOnDisplay == 5) {
                            // The expected number of items on display is 5. Should these be changed, this number will need to be changed.
                            centerOffset = 2;
                        } else {
                            centerOffset = 3;
                        }

                        // Maps the tap to a slot by splitting the screen width into itemsOnDisplay
                        // equal parts. With a 1080 px screen and 5 items, a tap at x = 900 gives
                        // 900 * 5 / 1080 = 4, so the pager moves 4 - 2 = 2 items forward. A tap at
                        // x = 500 gives slot 2, the centre.
                        int value = (tappedX * itemsOnDisplay) / screenWidthInPix;
                        mSmallViewPager.setCurrentItem(mSmallViewPager.getCurrentItem() + value - centerOffset, true);

                        // If it's the object in the center that got tapped, jump to the detailfragment.
                        if ((value - centerOffset) == 0) {
                            // Page changes in the small pager are mirrored to the large one, so
                            // the large pager already shows the centre item.
                            showDetailFragment(mPagerAdapter.getCurrentItem(mViewPager.getCurrentItem()), v);
                        }

                        // Consuming the tap keeps the pager from handling it as a touch of its
                        // own.
                        return true;
                    }
                }
            }

            return false;
        }
    }
}

/*
 * Drives the course map as a user would and checks what the screen and the map renderer end up
 * showing. Most tests call open(), which starts MainActivity, waits for race 101's summary, taps
 * the home course-map tile, waits for the CourseViewFragment and both adapters, and then takes the
 * recording renderer behind its map view. The tests then work the race spinner, the two pagers,
 * the filter dialog and the camera, and compare pager titles, filter rows and drawn markers with
 * the expected race data. open() fills the activity, fragment and map fields that every helper
 * reads, so it has to run before those helpers; the tile test sets activity itself and uses none
 * of them.
 */
package com.dornevik.eventapp.courseview;

import static com.dornevik.eventapp.UiClock.waitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.homescreen.cards.OverviewCourseMapCard;
import com.dornevik.eventapp.livetracking.helpers.EventRacesHelper;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.ui.adapters.CourseViewPagerAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.jalnedex.core.gis.PolylineUtil;
import nl.jalnedex.projectx.events.R;
import stubs.maps.ShadowMapView;

/**
 * The course map, opened as a new user would: the home screen loads the races, then the
 * course-map tile opens the map. The map renderer is the stand-in's recording one (stubs.maps.ShadowMapView).
 */
public class CourseViewFragmentTest extends AppTestBase {

    /**
     * Set by open(), or directly by the tile test; current() and openFilter() both read it.
     */
    private MainActivity activity;
    /**
     * Captured once open() finishes, and view() searches only inside this fragment's view tree.
     */
    private CourseViewFragment fragment;
    /**
     * Records what the map draws: its lines, its markers with their info-window state, and its
     * camera.
     */
    private ShadowMapView.Renderer map;

    @Test
    public void courseMapShowsTheRacesAndTheirTourPois() throws Exception {
        open();
        // The spinner lists the races in this order, so index 1 is the 10 km race and index 2 the
        // triathlon sprint in later tests.
        Spinner spinner = view(R.id.course_view_spinner);
        assertEquals(Arrays.asList("Marathon", "10 km", "Triathlon sprint"), items(spinner));
        assertEquals(Arrays.asList("Start", "Finish", "Brass band", "Cheering zone", "Old canal wharf"), pagerNames(R.id.course_view_viewpager));
        // The small pager holds the same five tour points as the big one.
        assertEquals(5, this.<ViewPager>view(R.id.course_view_small_viewpager).getAdapter().getCount());
        // The route with its outline, fitted in the camera, and the marathon's markers.
        assertEquals(2, map.shownLines().size());
        // The expected points are decoded from race 101's own encoded path, so the drawn route is
        // checked against the data itself rather than against fixed coordinates.
        List<LatLng> route = PolylineUtil.decodePoly(EventRacesHelper.getRaceSummary(101).PathEncoded);
        assertEquals(route, map.shownLines().get(1).points);
        // A loose check that the camera was fitted: zoom past 8, and the centre within 0.2 degrees
        // of latitude of the route's first point.
        assertTrue(map.camera.zoom > 8 && Math.abs(map.camera.target.latitude - route.get(0).latitude) < 0.2);
        assertEquals(R.drawable.poi_marker_1, map.marker("Start").icon());
        assertNotNull(map.marker("Brass band"));

        // Switching races reloads asynchronously, so the test polls until the pager holds the 10
        // km race's three points.
        spinner.setSelection(1);
        waitTicking(() -> pagerNames(R.id.course_view_viewpager).equals(Arrays.asList("Start", "Finish", "DJ")));
        assertNotNull(map.marker("DJ"));
        // The marathon's Brass band marker is gone, so a race switch clears the old race's markers
        // as well as its pager.
        assertNull(map.marker("Brass band"));
        assertEquals(PolylineUtil.decodePoly(EventRacesHelper.getRaceSummary(102).PathEncoded), map.shownLines().get(1).points);

        // Swiping the big pager moves the small one and shows the point's pin.
        this.<ViewPager>view(R.id.course_view_viewpager).setCurrentItem(2);
        // Index 2 of the 10 km list is DJ: the small pager follows the big one, and the map opens
        // DJ's info window and centres the camera on it.
        assertEquals(2, this.<ViewPager>view(R.id.course_view_small_viewpager).getCurrentItem());
        assertTrue(map.marker("DJ").infoWindowShown);
        assertEquals(map.marker("DJ").position, map.camera.target);
    }

    @Test
    public void aTourPoiOpensItsPage() throws Exception {
        open();
        ViewPager pager = view(R.id.course_view_viewpager);
        // Moving to index 2 makes the Brass band page get laid out; page() only finds attached
        // child pages, hence the wait after it.
        pager.setCurrentItem(2);
        waitTicking(() -> page(pager, "Brass band") != null);
        page(pager, "Brass band").performClick();
        // The detail page replaces the course map in the main container, and its view is created
        // after the transaction runs.
        waitTicking(() -> current() instanceof CourseViewDetailFragment && current().getView() != null);
        View detail = current().getView();
        assertEquals("Brass band", ((CollapsingToolbarLayout) detail.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals("The town band plays from 9:00.", ((TextView) detail.findViewById(R.id.course_view_detail_text_view)).getText().toString());
    }

    @Test
    public void theFilterChangesWhichPoisAreShown() throws Exception {
        open();
        ListView rows = openFilter();
        // One row per point type of the marathon, in type order.
        assertEquals(9, rows.getAdapter().getCount());
        assertEquals(Arrays.asList("Start", "Finish", "Sightseeing", "Drinks", "First aid", "Music"), rowNames(rows).subList(0, 6));
        // Every type starts checked, so Music is on before the click.
        assertTrue(checked(rows, "Music"));
        row(rows, "Music").performClick();
        waitTicking(() -> !checked(rows, "Music"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_course_view_filter_done).performClick();
        // Brass band is the marathon's Music point: after Done it leaves both the pager and the
        // map, while points of other types stay.
        waitTicking(() -> !pagerNames(R.id.course_view_viewpager).contains("Brass band"));
        assertEquals(Arrays.asList("Start", "Finish", "Cheering zone", "Old canal wharf"), pagerNames(R.id.course_view_viewpager));
        assertNull(map.marker("Brass band"));
        assertNotNull(map.marker("Cheering zone"));
    }

    /** The app ended while the filter was open: the course map comes back, without the filter that lost its list. */
    @Test
    public void aFilterOpenWhenTheAppEndedIsNotRestored() throws Exception {
        open();
        openFilter();
        // The state is saved while the filter dialog is showing.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);

        // A new activity built from that bundle stands for the app coming back after it ended.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        waitTicking(() -> restored.getSupportFragmentManager().findFragmentById(R.id.main_activity_container) instanceof CourseViewFragment);
        // No restored fragment, dialog included, may be the filter.
        for (Fragment f : restored.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof CourseViewFilterDialogFragment);
        }
    }

    /** Distance pins only above zoom 14, titled by their distance; minor points only when zoomed in. */
    @Test
    public void zoomDecidesDistancePinsAndMinorPois() throws Exception {
        open();
        // The fitted start zoom is below 14, so no distance pins and no Water 5 km marker yet.
        assertTrue(map.camera.zoom < 14);
        assertEquals(0, pins().size());
        assertNull(map.marker("Water 5 km"));

        zoomTo(15);
        List<ShadowMapView.DrawnMarker> pins = pins();
        // A pin every kilometre of the 42.2 km route: the first one is at 1 km.
        assertEquals(42, pins.size());
        assertEquals("1.0 kilometers", pins.get(0).title());
        assertEquals("42.0 kilometers", pins.get(41).title());
        assertNotNull(map.marker("Water 5 km"));
        // Toilets is still hidden at zoom 15 and shows at 17, so that point needs a closer zoom
        // than the water point.
        assertNull(map.marker("Toilets"));

        zoomTo(17);
        assertNotNull(map.marker("Toilets"));

        // Back at zoom 11 the pins and the water point go away again, while First aid stays shown.
        zoomTo(11);
        assertEquals(0, pins().size());
        assertNull(map.marker("Water 5 km"));
        assertNotNull(map.marker("First aid"));
    }

    /** A marker tap steps both pagers to a tour point; info windows open a page only when there is something to show. */
    @Test
    public void markerAndInfoWindowTaps() throws Exception {
        open();
        // Cheering zone is the fourth tour point (Start, Finish, Brass band, Cheering zone), so a
        // tap on it moves both pagers to index 3.
        map.tap(map.marker("Cheering zone"));
        assertEquals(3, this.<ViewPager>view(R.id.course_view_viewpager).getCurrentItem());
        assertEquals(3, this.<ViewPager>view(R.id.course_view_small_viewpager).getCurrentItem());
        assertTrue(map.marker("Cheering zone").infoWindowShown);

        // Collects the First aid markers in drawn order; the test needs at least two.
        List<ShadowMapView.DrawnMarker> firstAid = new ArrayList<>();
        for (ShadowMapView.DrawnMarker m : map.shown()) {
            if ("First aid".equals(m.title())) firstAid.add(m);
        }
        // A First aid marker is not in the pager, so tapping it leaves the pagers at 3 but still
        // opens its info window.
        map.tap(firstAid.get(1));
        assertEquals(3, this.<ViewPager>view(R.id.course_view_viewpager).getCurrentItem());
        assertTrue(firstAid.get(1).infoWindowShown);
        map.tapInfoWindow(firstAid.get(1));
        // Polling a condition that is already true lets queued main-thread work run once before
        // the check that the course map is still the current screen.
        waitTicking(() -> true);
        assertSame(fragment, current());

        // The first First aid marker has a description, so its info window opens the detail page.
        map.tapInfoWindow(firstAid.get(0));
        waitTicking(() -> current() instanceof CourseViewDetailFragment && current().getView() != null);
        assertEquals("Red cross post at the half marathon mark.",
                ((TextView) current().getView().findViewById(R.id.course_view_detail_text_view)).getText().toString());
    }

    /** Select none hides every point and the pager; reopening the filter shows the last choices. */
    @Test
    public void filterSelectNoneAndReopen() throws Exception {
        open();
        ListView rows = openFilter();
        Button selectAll = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_course_view_filter_select_all);
        // While every row is checked the toggle reads Select none; one click flips its label and
        // unchecks every row.
        assertEquals("Select none", selectAll.getText().toString());
        selectAll.performClick();
        assertEquals("Select all", selectAll.getText().toString());
        waitTicking(() -> !checked(rows, "Start") && !checked(rows, "Music"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_course_view_filter_done).performClick();
        // With no type chosen the pager empties and is hidden, and the renderer shows no markers
        // at all.
        waitTicking(() -> pagerNames(R.id.course_view_viewpager).isEmpty());
        assertEquals(View.GONE, view(R.id.course_view_viewpager).getVisibility());
        assertTrue(map.shown().isEmpty());

        // The reopened dialog keeps the last choices: the label still reads Select all and Music
        // is still unchecked.
        ListView again = openFilter();
        assertEquals("Select all", ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_course_view_filter_select_all)).getText().toString());
        assertFalse(checked(again, "Music"));
    }

    /** After a filter use and race switches: each point of the shown race once, one Finish, and the shown race's types in the filter. */
    @Test
    public void filterAndRaceSwitchesKeepEachPointOnce() throws Exception {
        open();
        openFilter();
        // Done without changes still applies the filter once; exactly one Finish marker must
        // remain afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_course_view_filter_done).performClick();
        waitTicking(() -> true);
        assertEquals(1, titled("Finish"));

        this.<Spinner>view(R.id.course_view_spinner).setSelection(2);
        waitTicking(() -> pagerNames(R.id.course_view_viewpager).equals(Arrays.asList("Swim start", "Transition zone", "Finish")));
        ListView rows = openFilter();
        // The filter rows follow the shown race, here only the triathlon's five types.
        assertEquals(Arrays.asList("Start", "Finish", "Drinks", "Parking", "Relay switch point"), rowNames(rows));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_course_view_filter_done).performClick();

        this.<Spinner>view(R.id.course_view_spinner).setSelection(0);
        waitTicking(() -> pagerNames(R.id.course_view_viewpager).contains("Brass band"));
        // Back on the marathon the full point list, one Finish marker and the marathon's filter
        // types all return.
        assertEquals(Arrays.asList("Start", "Finish", "Brass band", "Cheering zone", "Old canal wharf"), pagerNames(R.id.course_view_viewpager));
        assertEquals(1, titled("Finish"));
        assertEquals(Arrays.asList("Start", "Finish", "Sightseeing", "Drinks", "First aid", "Music"), rowNames(openFilter()).subList(0, 6));
    }

    /** The home tile counts the routes and points once the races arrive, on a first start with none cached. */
    @Test
    public void theTileCountsRoutesAndPointsOnceTheRacesArrive() throws Exception {
        // Clearing the cached races model by reflection makes this start behave as a first start
        // with no races cached.
        ReflectionHelpers.setStaticField(EventRacesHelper.class, "eventRacesModel", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tile = find(activity.getWindow().getDecorView(), OverviewCourseMapCard.class);
        // The counts change only after the races load, so the test polls for the route count of 3
        // before reading the point count of 28.
        waitTicking(() -> "3".contentEquals(((TextView) tile.findViewById(R.id.tile_course_map_count_tracks)).getText()));
        assertEquals("28", ((TextView) tile.findViewById(R.id.tile_course_map_count_pois)).getText().toString());
    }

    /**
     * Counts drawn markers whose title matches exactly; used to catch points drawn twice.
     */
    private int titled(String title) {
        int n = 0;
        for (ShadowMapView.DrawnMarker m : map.shown()) {
            if (title.equals(m.title())) n++;
        }
        return n;
    }

    // ------------------------------------------------------------------------------------------

    private void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tile is tapped only after race 101's summary is available.
        waitFor(() -> EventRacesHelper.getRaceSummary(101) != null);
        find(activity.getWindow().getDecorView(), OverviewCourseMapCard.class).performClick();
        waitTicking(() -> current() instanceof CourseViewFragment && current().getView() != null);
        fragment = (CourseViewFragment) current();
        // Both adapters are set after the fragment's view exists, so open() waits for them before
        // any test reads the spinner or the pagers.
        waitTicking(() -> this.<ViewPager>view(R.id.course_view_viewpager).getAdapter() != null
                && this.<Spinner>view(R.id.course_view_spinner).getAdapter() != null);
        map = ShadowMapView.renderer(view(R.id.course_view_map_view));
    }

    private ListView openFilter() throws Exception {
        // Clicks the options menu item through the activity's shadow, then waits until the newest
        // dialog is a showing AlertDialog whose list has laid-out rows.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        waitTicking(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.course_view_filter_fragment_list)).getChildCount() > 0);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.course_view_filter_fragment_list);
    }

    private void zoomTo(float zoom) throws Exception {
        // Moves the camera straight through the renderer's map and waits until the recorded zoom
        // equals the requested value exactly.
        map.map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        waitTicking(() -> map.camera.zoom == zoom);
    }

    /**
     * Distance pins are recognised only by a title ending in kilometers; markers without a title
     * are skipped.
     */
    private List<ShadowMapView.DrawnMarker> pins() {
        List<ShadowMapView.DrawnMarker> out = new ArrayList<>();
        for (ShadowMapView.DrawnMarker m : map.shown()) {
            if (m.title() != null && m.title().endsWith("kilometers")) out.add(m);
        }
        return out;
    }

    /**
     * Whatever fragment now sits in the main container; this changes when a detail page opens.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
     * where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) fragment.getView().findViewById(id);
    }

    /**
     * Reads the names from the adapter by index, so pages that are not laid out are included too.
     */
    private List<String> pagerNames(int id) {
        CourseViewPagerAdapter adapter = (CourseViewPagerAdapter) this.<ViewPager>view(id).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            EventRacesModel.PointOfInterestSummary poi = adapter.getCurrentItem(i);
            names.add(poi.Name);
        }
        return names;
    }

    private static List<String> items(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) names.add((String) spinner.getAdapter().getItem(i));
        return names;
    }

    /**
     * Only the pager's attached child pages are searched; returns null when the page is not laid
     * out yet.
     */
    private static View page(ViewPager pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(R.id.poiName);
            if (title != null && name.contentEquals(title.getText())) return pager.getChildAt(i);
        }
        return null;
    }

    /**
     * Reads only the rows the ListView has laid out as child views, which can be fewer than the
     * adapter's count.
     */
    private static List<String> rowNames(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.course_view_filter_item_name)).getText().toString());
        }
        return names;
    }

    private static boolean checked(ListView rows, String name) {
        return ((CheckBox) row(rows, name).findViewById(R.id.course_view_filter_item_check)).isChecked();
    }

    /**
     * Throws instead of returning null, so a missing row fails the test and names the row.
     */
    private static View row(ListView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.course_view_filter_item_name)).getText())) return row;
        }
        throw new AssertionError("No filter row " + name);
    }

    /**
     * Depth-first search that checks the view itself first and returns the first match in that
     * order, or null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}

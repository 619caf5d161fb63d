/*
 * Stand-in for the map renderer (Google Play services, not on the host), named in
 * robolectric.properties so that every run under Robolectric has it, the start included.
 */
package stubs.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzw;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzab;
import com.google.android.gms.maps.internal.zzaj;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

/**
 * The host has no Google Play services, so the maps library never gets its renderer and a MapView
 * never calls back from getMapAsync. This shadow hands the callback a GoogleMap over a recording
 * renderer, as the library would once the renderer is loaded: it keeps the markers, polylines,
 * polygons, UI settings and camera the app sets, and how the app changes them later; answers the
 * camera, the settings and the visible region; reports camera idle after each move; and lets a
 * test tap a marker, its info window or the map. The factories the library initialises from the
 * renderer (BitmapDescriptorFactory, CameraUpdateFactory) record what they are asked for.
 */
@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowMapView extends ShadowViewGroup {
    private static final Map<MapView, Renderer> RENDERERS = new WeakHashMap<>();

    @RealObject
    private MapView realView;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        Renderer renderer = renderer(realView);
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(renderer.map));
    }

    public static Renderer renderer(MapView view) {
        installFactories();
        return RENDERERS.computeIfAbsent(view, v -> new Renderer());
    }

    private static void installFactories() {
        BitmapDescriptorFactory.zza((zze) proxy(zze.class, (m, a) -> ObjectWrapper.wrap(a.length > 0 ? a[0] : m)));
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) proxy(ICameraUpdateFactoryDelegate.class, (m, a) -> {
            UnaryOperator<CameraPosition> move;
            switch (m) {
                // Apart from newCameraPosition, each move here sets tilt and bearing to 0, where a
                // real map keeps them for newLatLng and zoomTo, and no zoom is clamped to the
                // map's limits.
                case "newLatLng":
                    move = c -> new CameraPosition((LatLng) a[0], c.zoom, 0, 0);
                    break;
                case "newCameraPosition":
                    move = c -> (CameraPosition) a[0];
                    break;
                case "newLatLngZoom":
                    move = c -> new CameraPosition((LatLng) a[0], (Float) a[1], 0, 0);
                    break;
                case "newLatLngBounds":
                case "newLatLngBoundsWithSize":
                    // The zoom comes from the larger degree span with no Mercator stretch and no
                    // padding, over 1080 px unless a width is passed, unlike the real fit into the
                    // padded view; a 1° span gives log2(1080·360/256) ≈ 10.57.
                    LatLngBounds b = (LatLngBounds) a[0];
                    int width = a.length > 2 ? (Integer) a[1] : 1080;
                    double span = Math.max(b.northeast.longitude - b.southwest.longitude, b.northeast.latitude - b.southwest.latitude);
                    float zoom = (float) (Math.log(width * 360.0 / (256 * Math.max(span, 1e-6))) / Math.log(2));
                    move = c -> new CameraPosition(b.getCenter(), zoom, 0, 0);
                    break;
                case "zoomTo":
                    move = c -> new CameraPosition(c.target, (Float) a[0], 0, 0);
                    break;
                // Any other update, such as zoomIn or scrollBy, leaves the camera where it is,
                // whereas a real map moves it.
                default:
                    move = c -> c;
            }
            return ObjectWrapper.wrap(move);
        }));
    }

    interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    static Object proxy(Class<?> type, Answer answer) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            Object[] args = a != null ? a : new Object[0];
            switch (m.getName()) {
                case "asBinder":
                    return null;
                case "hashCode":
                    return System.identityHashCode(p);
                case "equals":
                    return p == args[0];
                case "toString":
                    return type.getSimpleName() + "@" + System.identityHashCode(p);
            }
            Object value = answer.answer(m.getName(), args);
            if (value == null && m.getReturnType().isPrimitive() && m.getReturnType() != void.class) {
                Class<?> r = m.getReturnType();
                return r == boolean.class ? Boolean.FALSE : r == float.class ? 0f : r == double.class ? 0d : r == long.class ? 0L : 0;
            }
            return value;
        });
    }

    /** A marker the app added, as the app last set it, and whether its info window shows. */
    public static class DrawnMarker {
        private String title;
        public LatLng position;
        private Object icon;
        zzt delegate;
        public boolean infoWindowShown;
        public boolean visible;
        public boolean removed;

        DrawnMarker(MarkerOptions options) {
            title = options.getTitle();
            position = options.getPosition();
            icon = options.getIcon() != null ? ObjectWrapper.unwrap(options.getIcon().zzb()) : null;
            visible = options.isVisible();
        }

        public String title() {
            return title;
        }

        /** What BitmapDescriptorFactory was asked for: a resource id, or the Bitmap. */
        public Object icon() {
            return icon;
        }
    }

    /** A polyline or polygon the app added, with its points as the app last set them. */
    public static class DrawnShape<O> {
        public final O options;
        public List<LatLng> points;
        public boolean removed;

        DrawnShape(O options, List<LatLng> points) {
            this.options = options;
            this.points = new ArrayList<>(points);
        }
    }

    /** The recording renderer behind one MapView's GoogleMap. */
    public static class Renderer {
        public final List<DrawnMarker> markers = new ArrayList<>();
        public final List<DrawnShape<PolylineOptions>> lines = new ArrayList<>();
        public final List<DrawnShape<PolygonOptions>> polygons = new ArrayList<>();
        /** The UI settings the app set, by name ("MyLocationButtonEnabled"); unset ones are a map's defaults. */
        public final Map<String, Boolean> uiSettings = new HashMap<>();
        public boolean myLocationEnabled;
        public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
        public int[] padding = new int[4];
        private zzn cameraIdle;
        private zzar markerClick;
        private zzab infoWindowClick;
        private zzaj mapClick;
        private final Handler main = new Handler(Looper.getMainLooper());
        public final GoogleMap map = new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class, this::answer));

        /** Markers on the map now. */
        public List<DrawnMarker> shown() {
            List<DrawnMarker> out = new ArrayList<>();
            for (DrawnMarker m : markers) {
                if (!m.removed) out.add(m);
            }
            return out;
        }

        public List<DrawnShape<PolylineOptions>> shownLines() {
            return shown(lines);
        }

        public List<DrawnShape<PolygonOptions>> shownPolygons() {
            return shown(polygons);
        }

        private static <O> List<DrawnShape<O>> shown(List<DrawnShape<O>> shapes) {
            List<DrawnShape<O>> out = new ArrayList<>();
            for (DrawnShape<O> s : shapes) {
                if (!s.removed) out.add(s);
            }
            return out;
        }

        public DrawnMarker marker(String title) {
            for (DrawnMarker m : shown()) {
                if (title.equals(m.title())) return m;
            }
            return null;
        }

        /** A tap on the marker: the app's listener first; unless it takes the tap, the info window opens. */
        public void tap(DrawnMarker marker) throws Exception {
            // Unlike a real map, a tap the listener does not take moves no camera, and the info
            // window opens even for a marker without a title.
            if (markerClick == null || !markerClick.zza(marker.delegate)) {
                marker.infoWindowShown = true;
            }
        }

        public void tapInfoWindow(DrawnMarker marker) throws Exception {
            if (infoWindowClick != null) infoWindowClick.zze(marker.delegate);
        }

        public void tapMap(LatLng where) throws Exception {
            // A real map tap also closes an open info window; here infoWindowShown stays as it
            // was.
            if (mapClick != null) mapClick.onMapClick(where);
        }

        private Object answer(String method, Object[] a) {
            switch (method) {
                case "getCameraPosition":
                    return camera;
                case "moveCamera":
                case "animateCamera":
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                    @SuppressWarnings("unchecked")
                    UnaryOperator<CameraPosition> move = (UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    // Every move, animated or not, lands at once, and a callback the app passed is
                    // never told the animation finished, unlike on a real map.
                    camera = move.apply(camera);
                    main.post(() -> {
                        try {
                            if (cameraIdle != null) cameraIdle.onCameraIdle();
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                case "addMarker":
                    DrawnMarker[] made = {new DrawnMarker((MarkerOptions) a[0])};
                    zzt delegate = (zzt) proxy(zzt.class, (m, args) -> {
                        switch (m) {
                            case "remove":
                                made[0].removed = true;
                                return null;
                            case "setPosition":
                                made[0].position = (LatLng) args[0];
                                return null;
                            case "setTitle":
                                made[0].title = (String) args[0];
                                return null;
                            case "zzg": // setIcon
                                made[0].icon = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                                return null;
                            case "setVisible":
                                made[0].visible = (Boolean) args[0];
                                return null;
                            case "isVisible":
                                return made[0].visible;
                            case "showInfoWindow":
                                made[0].infoWindowShown = true;
                                return null;
                            case "hideInfoWindow":
                                made[0].infoWindowShown = false;
                                return null;
                            case "isInfoWindowShown":
                                return made[0].infoWindowShown;
                            case "getTitle":
                                return made[0].title;
                            case "getPosition":
                                return made[0].position;
                            case "zzj":
                                return args.length == 1 ? (Object) (args[0] == made[0].delegate) : (Object) System.identityHashCode(made[0]);
                            default:
                                return null;
                        }
                    });
                    made[0].delegate = delegate;
                    markers.add(made[0]);
                    return delegate;
                case "addPolyline":
                    DrawnShape<PolylineOptions> line = new DrawnShape<>((PolylineOptions) a[0], ((PolylineOptions) a[0]).getPoints());
                    lines.add(line);
                    return proxy(zzz.class, (m, args) -> shape(line, m, args));
                case "addPolygon":
                    DrawnShape<PolygonOptions> polygon = new DrawnShape<>((PolygonOptions) a[0], ((PolygonOptions) a[0]).getPoints());
                    polygons.add(polygon);
                    return proxy(zzw.class, (m, args) -> shape(polygon, m, args));
                case "getUiSettings":
                    return proxy(IUiSettingsDelegate.class, (m, args) -> {
                        if (m.startsWith("set")) {
                            uiSettings.put(m.substring(3), (Boolean) args[0]);
                            return null;
                        }
                        String name = m.substring(2);
                        return uiSettings.getOrDefault(name, !name.equals("ZoomControlsEnabled"));
                    });
                case "setMyLocationEnabled":
                    // There is no location permission check here; a real map throws
                    // SecurityException when the permission is missing.
                    myLocationEnabled = (Boolean) a[0];
                    return null;
                case "isMyLocationEnabled":
                    return myLocationEnabled;
                case "clear":
                    for (DrawnMarker m : markers) m.removed = true;
                    for (DrawnShape<?> l : lines) l.removed = true;
                    for (DrawnShape<?> p : polygons) p.removed = true;
                    return null;
                case "setPadding":
                    // Padding is only recorded: neither camera moves nor the visible region take
                    // it into account, unlike a real map.
                    padding = new int[]{(Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]};
                    return null;
                case "setOnCameraIdleListener":
                    cameraIdle = (zzn) a[0];
                    return null;
                case "setOnMarkerClickListener":
                    markerClick = (zzar) a[0];
                    return null;
                case "setOnInfoWindowClickListener":
                    infoWindowClick = (zzab) a[0];
                    return null;
                case "setOnMapClickListener":
                    mapClick = (zzaj) a[0];
                    return null;
                case "getProjection":
                    // Only the visible region is answered; other projection calls, such as
                    // screen-location conversions, give null here, where a real projection
                    // computes them.
                    return proxy(IProjectionDelegate.class, (m, args) -> "getVisibleRegion".equals(m) ? visibleRegion() : null);
                default:
                    return null;
            }
        }

        private static Object shape(DrawnShape<?> shape, String method, Object[] args) {
            switch (method) {
                case "remove":
                    shape.removed = true;
                    return null;
                case "setPoints":
                    @SuppressWarnings("unchecked")
                    List<LatLng> points = (List<LatLng>) args[0];
                    shape.points = new ArrayList<>(points);
                    return null;
                case "getPoints":
                    return new ArrayList<>(shape.points);
                case "zzb": // equals
                    return false;
                default:
                    return null;
            }
        }

        /** A 1080 x 1920 px view at the camera's zoom, 256 px per world width at zoom 0. */
        private VisibleRegion visibleRegion() {
            // The view is fixed at 1080 x 1920 px whatever the MapView's size, and padding, tilt
            // and bearing are ignored; at zoom 10 and latitude 52 the spans come to about 1.48° of
            // longitude and 1.62° of latitude.
            double lngSpan = 1080 * 360.0 / (256 * Math.pow(2, camera.zoom));
            double latSpan = lngSpan * 1920 / 1080 * Math.cos(Math.toRadians(camera.target.latitude));
            LatLng sw = new LatLng(camera.target.latitude - latSpan / 2, camera.target.longitude - lngSpan / 2);
            LatLng ne = new LatLng(camera.target.latitude + latSpan / 2, camera.target.longitude + lngSpan / 2);
            return new VisibleRegion(new LatLng(sw.latitude, sw.longitude), new LatLng(sw.latitude, ne.longitude),
                    new LatLng(ne.latitude, sw.longitude), new LatLng(ne.latitude, ne.longitude), new LatLngBounds(sw, ne));
        }
    }
}

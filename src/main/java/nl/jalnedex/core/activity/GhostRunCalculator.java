package nl.jalnedex.core.activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.gis.PolylineUtil;

/**
 * A ghost runner on the planned route: a marker that moves along it at the target pace, so the
 * user sees whether they are ahead or behind.
 */
public class GhostRunCalculator {
    private final BaseApplication mApp;
    private final GoogleMap mMap;
    private final int mDrawableRes;
    private List<LatLng> mTrack;
    /**
     * In km/h; 0 when the target gives no pace.
     */
    private double mSpeed;
    private Marker mMarker;

    public GhostRunCalculator(BaseApplication app, GoogleMap map, int drawableRes) {
        mApp = app;
        mMap = map;
        mDrawableRes = drawableRes;
    }

    public void prepareGhostTrack(List<LatLng> track) {
        mTrack = track;
    }

    /**
     * Takes the pace from the target: the target speed, or the distance over the target time.
     */
    public void prepareGhostRun() {
        mSpeed = 0;
        RunData runData = mApp.getRunData();
        if (runData.hasInschrijving()) {
            Inschrijving inschrijving = runData.getInschrijving();
            if (inschrijving.getDoel() == 3)
                mSpeed = inschrijving.DoelSnelheid;
            else if (inschrijving.AfstandInMeters > 0 && inschrijving.StreeftijdInSecondes > 0)
                mSpeed = RunData.calculateSpeed(inschrijving.AfstandInMeters, inschrijving.StreeftijdInSecondes);
        }
    }

    /**
     * Puts the ghost where the target pace would be after the running time so far.
     */
    public void updatePosition() {
        if (mTrack == null || mTrack.size() < 2 || mSpeed <= 0)
            return;
        LatLng position = positionAt(mSpeed / 3.6 * mApp.getRunData().getRunningTime());
        if (mMarker == null)
            mMarker = mMap.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(mDrawableRes)));
        else
            mMarker.setPosition(position);
    }

    private LatLng positionAt(double meters) {
        for (int i = 1; i < mTrack.size(); i++) {
            LatLng from = mTrack.get(i - 1);
            LatLng to = mTrack.get(i);
            float segment = PolylineUtil.distance(from, to);
            if (meters <= segment && segment > 0) {
                double f = meters / segment;
                return new LatLng(from.latitude + f * (to.latitude - from.latitude), from.longitude + f * (to.longitude - from.longitude));
            }
            meters -= segment;
        }
        return mTrack.get(mTrack.size() - 1);
    }

    public void clear() {
        if (mMarker != null)
            mMarker.remove();
        mMarker = null;
    }
}

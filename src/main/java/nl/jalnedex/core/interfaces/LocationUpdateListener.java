package nl.jalnedex.core.interfaces;

import android.location.Location;
import android.os.Bundle;

/**
 * Hears the GPS through LocationManagerWrapper: every plausible fix (onSignalReceived) and the
 * fixes recorded while running (onLocationChanged).
 */
public interface LocationUpdateListener {
    void onSignalReceived(Location location);

    void onLocationChanged(Location location);

    void onStatusChanged(String provider, int status, Bundle extras);

    void onProviderEnabled(String provider);

    void onProviderDisabled(String provider);
}

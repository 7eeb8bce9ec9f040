package app.gps.core;

import app.gps.data.GpsPoint;

/**
 * Receives the fixes of the location tracking service.
 */
public interface LocationCallback {
    void onLocationChanged(double latitude, double longitude, GpsPoint point);

    void onLocationStopped();
}

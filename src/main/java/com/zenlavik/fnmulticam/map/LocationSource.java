package com.zenlavik.fnmulticam.map;

import android.location.Location;

import app.gps.core.LocationCallback;
import app.gps.data.GpsPoint;

import java.util.ArrayList;
import java.util.List;

// Abstraction of the location source used by the map.
public interface LocationSource {
    // Set location listener which will receive updated locations
    void setLocationListener(LocationCallback listener);

    // Get tracked location points
    List<Location> getTrackPoints();

    // Get last location
    Location getLastLocation();

    // Start tracking location update
    void startTracking();

    // Query points from a video file
    ArrayList<GpsPoint> queryLocations(String videoFile, long from, long to, boolean disableStillPoints);
}

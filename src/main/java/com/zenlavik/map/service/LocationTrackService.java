/*
 * Records a GPS track while the service lives: onCreate asks the location manager for GPS fixes
 * every second, and onDestroy stops them and tells the callback. Each fix becomes the last
 * location, is appended to the track list, is stored as a database row, and reaches the callback
 * as a GpsPoint with that row's id. Clients get the service object through the TrackBinder.
 */
package com.zenlavik.map.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import app.gps.core.LocationCallback;
import app.gps.data.GpsDatabase;
import app.gps.data.GpsPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Bound service that follows the phone's GPS while something is bound to it: every fix is kept
 * in the track, stored in GpsDatabase and handed to the callback.
 */
public class LocationTrackService extends Service implements LocationListener {

    public class TrackBinder extends Binder {
        public LocationTrackService getService() {
            return LocationTrackService.this;
        }
    }

    private final IBinder binder = new TrackBinder();
    /**
     * Grows by one per fix for the service's whole life; getTrackPoints returns this list itself,
     * not a copy.
     */
    private final List<Location> trackPoints = new ArrayList<>();
    private Location lastLocation;
    private LocationCallback callback;
    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // One-second interval and zero minimum distance, so every GPS fix arrives here; without
        // location permission this call throws a SecurityException.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Updates stop before the callback hears that tracking has ended.
        locationManager.removeUpdates(this);
        if (callback != null) {
            callback.onLocationStopped();
        }
        super.onDestroy();
    }

    public void setLocationCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public Collection<Location> getTrackPoints() {
        return trackPoints;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        trackPoints.add(location);
        // The returned row id identifies the stored fix. insert takes bearing and speed before
        // time, while the GpsPoint below takes time before bearing and speed.
        long id = GpsDatabase.getInstance(this).insert(location.getLongitude(), location.getLatitude(),
                location.getBearing(), location.getSpeed(), location.getTime(), null);
        if (callback != null) {
            callback.onLocationChanged(location.getLatitude(), location.getLongitude(),
                    new GpsPoint(id, location.getLongitude(), location.getLatitude(), location.getTime(),
                            location.getBearing(), location.getSpeed(), null));
        }
    }
}

/*
 * Declares the operations a map widget performs on its map: showing and tracking a moving
 * position, drawing lines, switching type, mode and zoom, and reporting readiness and clicks
 * through listeners. Each engine decides how, or whether, to draw.
 */
package com.zenlavik.map.widget.engine;

import android.graphics.Bitmap;
import android.location.Location;

import app.gps.data.GpsPoint;
import com.zenlavik.map.widget.listener.MapReadyListener;

import java.util.List;

public abstract class MapEngine {
    public abstract void addTrackPoint(double lat, double lng);

    /**
     * GoogleMapEngine stores lat and lng as its position whether or not its map is ready.
     */
    public abstract void updateCamera(double lat, double lng, double acc, boolean message, boolean repeat);

    public abstract void setMarkerIcon(double lat, double lng, Bitmap bitmap);

    public abstract void setMapType(int type);

    public abstract void updateLocation(Location location);

    public abstract void setReadyListener(MapReadyListener listener);

    public abstract void setController(MapViewListener controller);

    public abstract void showPoints(List<GpsPoint> points);

    /**
     * Tells callers whether position updates follow the user.
     */
    public abstract boolean isFollowUser();

    public abstract void endTracking(double lat, double lng);

    public abstract void setMode(int mode);

    public abstract void showPath(List<Location> points);

    public abstract void setZoom(int zoom);
}

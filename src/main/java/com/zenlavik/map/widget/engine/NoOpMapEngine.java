/*
 * Implements MapEngine with methods that do nothing, so a widget can be driven without any map
 * behind it. Its factories match GoogleMapEngine's parameters but ignore everything except the
 * context, and they never return null, unlike GoogleMapEngine's support-manager factory.
 * isFollowUser always reports false, and no listener passed in is ever stored or called.
 */
package com.zenlavik.map.widget.engine;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.ViewGroup;

import app.gps.data.GpsPoint;
import com.zenlavik.map.widget.listener.MapReadyListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class NoOpMapEngine extends MapEngine {
    private NoOpMapEngine(Context context) {
        //do nothing
    }

    /**
     * Only the context reaches the constructor, which keeps nothing; the fragment manager,
     * container, builder, position and follow flag are dropped.
     */
    public static MapEngine create(Context appContext, FragmentManager supportFragmentManager, ViewGroup gpsSetting, MapWidget.Builder mapWidgetBuilder, LatLng position, boolean followUser) {
        return new NoOpMapEngine(appContext);
    }

    public static MapEngine create(final Context context, androidx.fragment.app.FragmentManager fragment, ViewGroup container, final MapWidget.Builder builder, final LatLng position, boolean followUser) {
        MapEngine engine = new NoOpMapEngine(context);
        return engine;
    }

    @Override
    public void addTrackPoint(double lat, double lng) {

    }

    @Override
    public void updateCamera(double lat, double lng, double acc, boolean message, boolean repeat) {

    }

    @Override
    public void setMarkerIcon(double lat, double lng, Bitmap bitmap) {

    }

    @Override
    public void setMapType(int type) {

    }

    @Override
    public void updateLocation(Location location) {

    }

    @Override
    public void setReadyListener(MapReadyListener listener) {

    }

    @Override
    public void setController(MapViewListener controller) {

    }

    @Override
    public void showPoints(List<GpsPoint> points) {

    }

    /**
     * A constant false, so code branching on follow mode takes its non-follow path for this
     * engine.
     */
    @Override
    public boolean isFollowUser() {
        return false;
    }

    @Override
    public void endTracking(double lat, double lng) {

    }

    @Override
    public void setMode(int mode) {

    }

    @Override
    public void showPath(List<Location> points) {

    }

    @Override
    public void setZoom(int zoom) {

    }


}

/*
 * Shows a map through a MapEngine chosen by load and forwards each drawing call to it. load picks
 * the Google engine when MapSettings enables the map type and creation returns an engine,
 * otherwise the no-op engine, then attaches the ready listener. Every other method uses the
 * engine, so load must run first. Bearing, zoom and track colour are static fields shared by every
 * widget.
 */
package com.zenlavik.map.widget.engine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.RemoteException;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import app.gps.data.GpsPoint;
import app.gps.error.GpsException;
import app.map.common.MapSettings;

import com.zenlavik.map.R;
import com.zenlavik.map.widget.listener.MapReadyListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * View that shows a track map through a MapEngine: GoogleMapEngine when the map type is enabled
 * and the map can be created, NoOpMapEngine otherwise. Bearing, zoom and track colour are shared
 * by all widgets.
 */
public class MapWidget extends FrameLayout {
    /**
     * Static, so a change affects every widget; the camera methods pass the current value on each
     * call.
     */
    public static float bearing = 0.0F;
    public static float zoom = 16.0F;
    /**
     * An ARGB colour with full alpha.
     */
    public static int trackColor = 0xff1e88e5;

    /**
     * Null until load runs; the other methods call it without a null check.
     */
    private MapEngine engine;

    public MapWidget(Context context) {
        super(context);
    }

    /**
     * Marker icons handed to the engine.
     */
    public static class Builder {
        public Bitmap currentIcon, pathIcon, endIcon, headingIcon, secondaryIcon;

        /**
         * The five marker icons are decoded again on each load.
         */
        Builder(Resources resources) {
            currentIcon = BitmapFactory.decodeResource(resources, R.drawable.mc_map_current);
            pathIcon = BitmapFactory.decodeResource(resources, R.drawable.mc_map_path);
            endIcon = BitmapFactory.decodeResource(resources, R.drawable.mc_map_end);
            headingIcon = BitmapFactory.decodeResource(resources, R.drawable.mc_map_heading);
            secondaryIcon = BitmapFactory.decodeResource(resources, R.drawable.mc_map_secondary);
        }
    }

    public static class MapWidgetOptions {
        private final Context context;
        private final FragmentManager fragmentManager;
        /**
         * Defaults to 0 until setMapType is called; load checks it with MapSettings.isEnabled.
         */
        private int mapType;
        private boolean live;
        /**
         * Passed to the engine as is; may be null.
         */
        private LatLng center;

        public MapWidgetOptions(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public void setMapType(int mapType) {
            this.mapType = mapType;
        }

        /**
         * The live map follows the user and draws the recorded track.
         */
        public void setLive() {
            live = true;
        }

        public void setCenter(LatLng center) {
            this.center = center;
        }
    }

    public void load(MapWidgetOptions options, MapReadyListener listener) throws GpsException, RemoteException {
        Builder builder = new Builder(getResources());
        if (MapSettings.isEnabled(options.mapType)) {
            // create may return null, which sends load to the no-op engine below.
            engine = GoogleMapEngine.create(options.context, options.fragmentManager, this, builder, options.center, options.live);
        }
        if (engine == null) {
            engine = NoOpMapEngine.create(options.context, options.fragmentManager, this, builder, options.center, options.live);
        }
        // The ready listener goes to whichever engine was chosen.
        engine.setReadyListener(listener);
    }

    public void addPoint(double latitude, double longitude, boolean snapToRoad) {
        // Differs from moveCamera only in passing snapToRoad through; both pass false for the
        // fourth flag.
        engine.updateCamera(latitude, longitude, bearing, false, snapToRoad);
    }

    public void moveCamera(double latitude, double longitude) {
        engine.updateCamera(latitude, longitude, bearing, false, false);
    }

    public void addMarker(double latitude, double longitude) {
        engine.addTrackPoint(latitude, longitude);
    }

    /**
     * Ends the recorded track at this point.
     */
    public void endTracking(double latitude, double longitude) {
        engine.endTracking(latitude, longitude);
    }

    public void addBitmap(double latitude, double longitude, Bitmap bitmap) {
        engine.setMarkerIcon(latitude, longitude, bitmap);
    }

    public void drawTrack(List<GpsPoint> points) {
        engine.showPoints(points);
    }

    public void drawSegment(List<Location> points) {
        engine.showPath(points);
    }

    /**
     * null clears what the map shows.
     */
    public void setCurrentLocation(Location location) {
        engine.updateLocation(location);
    }

    public void setMyLocationType(int type) {
        engine.setMode(type);
    }

    /**
     * A widget without a map tells the listener at once.
     */
    public void setOnMapViewListener(MapViewListener listener) {
        engine.setController(listener);
        // The controller is set first; then, with the no-op engine, onMapDisabled runs straight
        // away on this thread.
        if (engine instanceof NoOpMapEngine && listener != null) {
            listener.onMapDisabled();
        }
    }
}

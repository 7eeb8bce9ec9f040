/*
 * Shows a position marker, camera and track lines on a Google MapView, implementing MapEngine. A
 * constructor inserts the view and requests the map asynchronously. Until MapReadyCallback stores
 * the GoogleMap, every drawing method returns early, though updateCamera still records the latest
 * position. Position updates go through updateCamera to updatePosition or updateMarkerPosition
 * depending on followUser, while addTrackPoint and endTracking start and stop a polyline that
 * updatePosition extends. The mode field sets camera behaviour and which of the two markers shows,
 * and camera changes write zoom and bearing into MapWidget's static fields, which later camera
 * moves reuse.
 */
package com.zenlavik.map.widget.engine;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import app.gps.data.GpsPoint;
import com.zenlavik.map.widget.listener.MapReadyListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * The engine is its own camera-change and click listener; onMapReady registers it for both once
 * the map exists.
 */
public class GoogleMapEngine extends MapEngine implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {

    private GoogleMap map;
    /**
     * Display mode, set to 1 when the view is created. In followUser updates, 1 recentres the
     * camera and 0 leaves it alone. In non-follow updates, 0 and 1 both move the camera. Mode 2
     * shows the secondary marker instead of the primary and keeps updates from moving the camera.
     */
    private int mode = 0;
    /**
     * Latest location. It is first set by MapReadyCallback's constructor, then by each
     * updateCamera call. Marker rebuilds, setMode and setZoom use it as their target.
     */
    private LatLng position;
    private MapViewListener controller;
    private MapReadyListener readyListener;
    private Marker marker, secondaryMarker;
    /**
     * Points of the live track. It is non-null only from addTrackPoint (with followUser) until
     * endTracking, and updatePosition appends to it.
     */
    private PolylineOptions line;
    /**
     * Polyline currently drawn from line. Points added to line do not appear on the map until line
     * is passed to addPolyline again, so this is replaced after each point.
     */
    private Polyline drawnLine;
    /**
     * Turns true on the first camera change the map reports and is never reset. Only after that do
     * reveal updates animate instead of jumping.
     */
    private boolean cameraMoved = false;
    private boolean followUser;
    private Bitmap currentIcon, pathIcon, endIcon, headingIcon, secondaryIcon;
    /**
     * True from addTrackPoint until endTracking, so updateLocation knows to re-add a track point
     * after clearing the map.
     */
    private boolean tracking = false;

    /**
     * Adds the map view to gpsSetting and copies the icons out of builder.
     */
    private GoogleMapEngine(Context context, FragmentManager fm, ViewGroup gpsSetting, final MapWidget.Builder builder, final LatLng position, boolean followUser) {
        createMapView(gpsSetting, position);
        loadIcons(builder);
        this.followUser = followUser;
    }

    private GoogleMapEngine(Context context, androidx.fragment.app.FragmentManager fragment, ViewGroup container, final MapWidget.Builder builder, final LatLng position, boolean followUser) {
        createMapView(container, position);
        loadIcons(builder);
        this.followUser = followUser;
    }

    /**
     * Builds the engine for a platform FragmentManager; unlike the support variant below, a
     * failure while building the view is not caught here.
     */
    public static MapEngine create(Context appContext, FragmentManager supportFragmentManager, ViewGroup gpsSetting, MapWidget.Builder mapWidgetBuilder, LatLng position, boolean followUser) {
        return new GoogleMapEngine(appContext, supportFragmentManager, gpsSetting, mapWidgetBuilder, position, followUser);
    }

    /**
     * An IllegalStateException while creating the view is logged and null is returned, so callers
     * must cope with a null engine.
     */
    public static MapEngine create(final Context context, androidx.fragment.app.FragmentManager fragment, ViewGroup container, final MapWidget.Builder builder, final LatLng position, boolean followUser) {
        MapEngine engine = null;
        try {
            engine = new GoogleMapEngine(context, fragment, container, builder, position, followUser);
        } catch (IllegalStateException e) {
            Log.e("GoogleMapImpl", "error occurs when creating google map");
        }
        return engine;
    }

    /**
     * Jumps the camera to the stored position with the given zoom and bearing, leaving tilt unset
     * in the builder.
     */
    private void applyCamera(float zoom, float bearing) {
        if (map == null) {
            return;
        }
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(position);
        builder.zoom(zoom);
        builder.bearing(bearing);
        CameraPosition cameraPosition = builder.build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Puts the map view at index 0 of the container so its other children draw above the map, then
     * starts the asynchronous load with the initial position.
     */
    private void createMapView(ViewGroup container, final LatLng position) {
        mode = 1;
        // The map's lifecycle is driven by window attach and detach instead of by an activity. The
        // map is created and resumed on each attach, and paused and destroyed before each detach.
        MapView mapView = new MapView(container.getContext()) {
            @Override
            protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
                try {
                    super.dispatchRestoreInstanceState(container);
                } catch (IllegalArgumentException ignored) { // a failed state restore is ignored
                }
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Passing a null bundle means no saved map state is restored, so each attach
                // starts the map fresh.
                onCreate((Bundle) null);
                onResume();
            }

            @Override
            protected void onDetachedFromWindow() {
                onPause();
                onDestroy();
                super.onDetachedFromWindow();
            }
        };
        container.addView(mapView, 0);
        mapView.getMapAsync(new MapReadyCallback(position));
    }

    private void loadIcons(MapWidget.Builder builder) {
        currentIcon = builder.currentIcon;
        pathIcon = builder.pathIcon;
        endIcon = builder.endIcon;
        headingIcon = builder.headingIcon;
        secondaryIcon = builder.secondaryIcon;
    }

    /**
     * Follow-mode update: moves whichever markers exist and, only in mode 1, recentres the camera
     * on loc while keeping its current zoom, bearing and tilt. It then appends loc to the live
     * track if one is running.
     */
    private void updatePosition(LatLng loc, double bearing, boolean fast, boolean reveal) {
        if (map == null) {
            return;
        }
        if (marker != null)
            marker.setPosition(loc);
        if (secondaryMarker != null)
            secondaryMarker.setPosition(loc);
        if (mode != 2) {
            CameraPosition from = map.getCameraPosition();
            if (mode == 1) {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.target(loc);
                builder.zoom(from.zoom);
                builder.bearing(from.bearing);
                builder.tilt(from.tilt);
                CameraPosition cameraPosition = builder.build();
                // Jumps unless the camera has already moved once and reveal is set. For example,
                // cameraMoved true and reveal false gives moveCamera.
                if (cameraMoved && reveal) {
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                } else {
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }
        // drawnLine is non-null whenever line is, because addTrackPoint sets both together. The
        // old polyline is removed so the map shows one line holding every point so far.
        if (line != null) {
            line.add(loc);
            drawnLine.remove();
            drawnLine = map.addPolyline(line);
        }
    }

    /**
     * Non-follow update: creates each marker on first use (it stays null if its icon is missing)
     * and otherwise moves it. In mode 2 it returns before touching the camera.
     */
    private void updateMarkerPosition(LatLng loc, boolean reveal) {
        if (map == null) {
            return;
        }
        if (marker == null) {
            marker = createMarker(loc);
        } else {
            marker.setPosition(loc);
        }
        if (secondaryMarker == null) {
            secondaryMarker = createSecondaryMarker(loc);
        } else {
            secondaryMarker.setPosition(loc);
        }
        CameraPosition cameraPosition;
        if (mode == 2)
            return;
        // Without reveal, the camera centres on loc. With reveal, it keeps its current target, so
        // only zoom and bearing (taken from MapWidget) change and tilt resets to 0.
        if (!reveal) {
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(loc);
            builder.zoom(MapWidget.zoom);
            builder.bearing(MapWidget.bearing);
            builder.tilt(0);
            cameraPosition = builder.build();

        } else {
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(map.getCameraPosition().target);
            builder.zoom(MapWidget.zoom);
            builder.bearing(MapWidget.bearing);
            builder.tilt(0);
            cameraPosition = builder.build();
        }
        if (cameraMoved && reveal) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Returns null when the map is not ready or no currentIcon was supplied, which is why every
     * use of marker is null-checked.
     */
    private Marker createMarker(LatLng loc) {
        GoogleMap map = this.map;
        if (map != null && currentIcon != null) {
            MarkerOptions options = new MarkerOptions();
            options.position(loc);
            options.icon(BitmapDescriptorFactory.fromBitmap(currentIcon));
            options.title("currentPosition");
            return map.addMarker(options);
        }
        return null;
    }

    /**
     * Width 7 in MapWidget.trackColor. The red variant below differs only in using opaque red.
     */
    private PolylineOptions createTrackOptions() {
        PolylineOptions options = new PolylineOptions();
        options.color(MapWidget.trackColor);
        options.width(7.0F);
        return options;
    }

    /**
     * Same rule as createMarker, but the result depends on secondaryIcon.
     */
    private Marker createSecondaryMarker(LatLng loc) {
        GoogleMap map = this.map;
        if (map != null && secondaryIcon != null) {
            MarkerOptions options = new MarkerOptions();
            options.position(loc);
            options.icon(BitmapDescriptorFactory.fromBitmap(secondaryIcon));
            options.title("currentPosition");
            return map.addMarker(options);
        }
        return null;
    }

    private PolylineOptions createRedTrackOptions() {
        PolylineOptions options = new PolylineOptions();
        options.color(0xffff0000);
        options.width(7.0F);
        return options;
    }

    /**
     * Runs once from onMapReady. It adds both markers with the secondary one hidden, then places
     * the camera at loc with MapWidget.zoom and bearing 0, tilted 10 degrees when following the
     * user and 45 otherwise. Only the follow branch catches and logs exceptions.
     */
    private void resetPosition(LatLng loc) {
        if (map != null) {
            marker = createMarker(loc);
            secondaryMarker = createSecondaryMarker(loc);
            if (secondaryMarker != null)
                secondaryMarker.setVisible(false);
            if (followUser) {
                createTrackOptions();
                try {
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.target(loc);
                    builder.zoom(MapWidget.zoom);
                    builder.bearing(0);
                    builder.tilt(10);
                    CameraPosition cameraPosition = builder.build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                } catch (Exception e) {
                    Log.e("GoogleMapImpl", "couldn't create default camera position");
                }
            } else {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.target(loc);
                builder.zoom(MapWidget.zoom);
                builder.bearing(0);
                builder.tilt(45);
                CameraPosition cameraPosition = builder.build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Animates to loc with the stored zoom and bearing and a 10-degree tilt; setMode uses it when
     * entering mode 1.
     */
    private void animateTo(LatLng loc) {
        if (map == null) {
            return;
        }
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(loc);
        builder.zoom(MapWidget.zoom);
        builder.bearing(MapWidget.bearing);
        builder.tilt(10);
        CameraPosition cameraPosition = builder.build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Drops a path marker and turns tracking on. With followUser it also starts a new red line at
     * this point for updatePosition to extend, leaving any earlier drawn line on the map.
     */
    public void addTrackPoint(double lat, double lng) {
        GoogleMap map = this.map;
        if (map != null) {
            tracking = true;
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(lat, lng));
            options.icon(BitmapDescriptorFactory.fromBitmap(pathIcon));
            map.addMarker(options);
            if (followUser) {
                line = createRedTrackOptions();
                line.add(new LatLng(lat, lng));
                drawnLine = map.addPolyline(line);
            }
        }
    }

    /**
     * The position is stored even before the map is ready, so onMapReady's resetPosition starts at
     * the latest location rather than the initial one. acc is passed as the bearing, message as
     * fast, and repeat as the reveal flag.
     */
    public void updateCamera(double lat, double lng, double acc, boolean message, boolean repeat) {
        position = new LatLng(lat, lng);
        if (map != null) {
            if (followUser) {
                updatePosition(position, acc, message, repeat);
            } else {
                updateMarkerPosition(position, repeat);
            }
        }
    }

    /**
     * Adds a new marker on every call instead of moving an existing one. Nothing is added while
     * headingIcon is null, even if a bitmap is given.
     */
    public void setMarkerIcon(double lat, double lng, Bitmap bitmap) {
        GoogleMap map = this.map;
        // Without a bitmap the marker is drawn with headingIcon.
        if (map != null && headingIcon != null) {
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(lat, lng));
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap != null ? bitmap : headingIcon));
            map.addMarker(options);
        }
    }

    /**
     * Translates the widget's codes 0 to 3 into GoogleMap map-type values in a different order;
     * any other code leaves the type unchanged.
     */
    public void setMapType(int type) {
        GoogleMap map = this.map;
        if (map != null) {
            switch (type) {
                case 0:
                    map.setMapType(1);
                    break;
                case 1:
                    map.setMapType(2);
                    break;
                case 2:
                    map.setMapType(4);
                    break;
                case 3:
                    map.setMapType(3);
                    break;
            }
        }
    }

    /**
     * Removes every marker and line from the map, then rebuilds. If tracking is on and location is
     * non-null, it adds a track point there, which with followUser restarts the line from that
     * single point. It then adds both markers at the stored position, showing the secondary one
     * only in mode 2. Shapes from showPoints, showPath and setMarkerIcon are not redrawn.
     */
    public void updateLocation(Location location) {
        GoogleMap map = this.map;
        if (map != null) {
            map.clear();
            if (location != null)
                if (tracking) {
                    addTrackPoint(location.getLatitude(), location.getLongitude());
                }
            marker = createMarker(position);
            secondaryMarker = createSecondaryMarker(position);
            if (secondaryMarker != null)
                secondaryMarker.setVisible(mode == 2);
        }
    }

    public void setReadyListener(MapReadyListener listener) {
        readyListener = listener;
    }

    public void setController(MapViewListener controller) {
        this.controller = controller;
    }

    /**
     * Receives the GoogleMap once it has loaded; createMapView creates it with the initial
     * position.
     */
    class MapReadyCallback implements OnMapReadyCallback {

        public MapReadyCallback(LatLng location) {
            // Writes the outer engine's position field, so resetPosition has a target even if
            // updateCamera was never called.
            position = location;
        }

        @Override
        public void onMapReady(GoogleMap map) {
            GoogleMapEngine.this.map = map;
            UiSettings settings = map.getUiSettings();
            settings.setZoomControlsEnabled(false);
            settings.setCompassEnabled(false);
            settings.setMapToolbarEnabled(false);
            settings.setAllGesturesEnabled(true);
            resetPosition(position);
            map.setOnCameraChangeListener(GoogleMapEngine.this);
            map.setOnMapClickListener((GoogleMap.OnMapClickListener) GoogleMapEngine.this);
            if (readyListener != null)
                readyListener.onMapReady();
        }
    }

    @Override
    public void onCameraChange(CameraPosition from) {
        MapWidget.zoom = from.zoom;
        MapWidget.bearing = from.bearing;
        cameraMoved = true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (controller != null)
            controller.onMapClick();
    }

    /**
     * Each call adds one more red polyline through all the points in list order; an empty list
     * adds nothing. Earlier lines stay until updateLocation clears the map.
     */
    public void showPoints(List<GpsPoint> points) {
        if (map == null || points.isEmpty())
            return;
        PolylineOptions options = new PolylineOptions();
        for (int i = 0; i < points.size(); i++) {
            GpsPoint point = points.get(i);
            options.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        options.width(7.0F);
        options.color(0xffff0000);
        map.addPolyline(options);
    }

    @Override
    public boolean isFollowUser() {
        return followUser;
    }

    /**
     * Drops the end marker and turns tracking off. With followUser, nulling line stops
     * updatePosition from extending the track, while the drawn line stays visible.
     */
    public void endTracking(double lat, double lng) {
        GoogleMap map = this.map;
        if (map != null) {
            tracking = false;
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(lat, lng));
            options.icon(BitmapDescriptorFactory.fromBitmap(endIcon));
            map.addMarker(options);
            if (followUser) {
                line = null;
                createTrackOptions();
            }
        }
    }

    /**
     * Swaps marker visibility and stores the mode. Mode 1 animates to the stored position; mode 2
     * jumps there with MapWidget's zoom and bearing. Any other value changes nothing.
     */
    public void setMode(int mode) {
        switch (mode) {
            case 0:
                if (marker != null) {
                    marker.setVisible(true);
                }
                if (secondaryMarker != null) {
                    secondaryMarker.setVisible(false);
                }
                this.mode = 0;
                break;
            case 1:
                if (marker != null) {
                    marker.setVisible(true);
                }
                if (secondaryMarker != null) {
                    secondaryMarker.setVisible(false);
                }
                this.mode = 1;
                animateTo(position);
                break;
            case 2:
                if (marker != null) {
                    marker.setVisible(false);
                }
                if (secondaryMarker != null) {
                    secondaryMarker.setVisible(true);
                }
                this.mode = 2;
                applyCamera(MapWidget.zoom, MapWidget.bearing);
                break;
        }
    }

    /**
     * Like showPoints, but draws in MapWidget.trackColor from Location objects.
     */
    public void showPath(List<Location> points) {
        if (map == null || points.isEmpty())
            return;
        PolylineOptions options = new PolylineOptions();
        for (int i = 0; i < points.size(); i++) {
            Location point = points.get(i);
            options.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        options.width(7.0F);
        options.color(MapWidget.trackColor);
        map.addPolyline(options);
    }

    /**
     * Acts only in mode 2. The zoom is saved in MapWidget even before the map is ready, then the
     * camera jumps to the stored position with it. For example, setZoom(15) in mode 1 does
     * nothing.
     */
    public void setZoom(int zoom) {
        if (mode == 2) {
            MapWidget.zoom = zoom;
            if (map == null) {
                return;
            }
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(position);
            builder.bearing(MapWidget.bearing);
            builder.zoom(zoom);
            CameraPosition cameraPosition = builder.build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }
}

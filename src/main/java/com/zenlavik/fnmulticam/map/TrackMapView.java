/*
 * Hosts a MapWidget inside a RelativeLayout and drives it with positions from the LocationProxy
 * singleton. When maps are enabled, construction reads the stored map type, adds the widget and
 * loads it. mapReady is set and the listener told once the widget reports ready. Photo bitmaps and
 * begin/end track segments sit in static lists shared by all instances and guarded by one static
 * lock. reloadCachedTrack redraws them on a new map by matching segment endpoints against the
 * proxy's recorded track points. Methods that call mapWidget without a null check rely on maps
 * being enabled, since the widget is created only then.
 */
package com.zenlavik.fnmulticam.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import app.gps.data.GpsPoint;
import app.gps.error.GpsException;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.map.widget.listener.MapReadyListener;
import com.zenlavik.map.widget.engine.MapViewListener;
import com.zenlavik.map.widget.engine.MapWidget;
import com.zenlavik.map.widget.engine.MapWidget.MapWidgetOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class TrackMapView extends RelativeLayout {
    public interface OnMapReadyListener {
        void onMapReady(TrackMapView view);
    }

    public enum MapStyle {
        STYLE_LIVE,
        STYLE_PREVIEW
    }

    private static final Object lock = new Object();

    /**
     * Each entry is {Location, Bitmap}. addBitmap caps the list at the 10 newest, and because it
     * is static it outlives any single view.
     */
    private static ArrayList<Object[]> locationBitmaps = new ArrayList<>();
    /**
     * Each entry is {start Location, end Location}. end stays null until centerOnLocation closes
     * the segment.
     */
    private static ArrayList<Object[]> trackSegments = new ArrayList<>();
    /**
     * The segment still awaiting its end; the same array is the last element appended to
     * trackSegments. Unlike the lists, it belongs to one view.
     */
    private Object[] currentSegment;

    private Activity activity;
    private MapStyle style;
    private MapWidget mapWidget;

    private LocationSource locationSource;
    private OnMapReadyListener mapReadyListener;

    private int mapType;

    private boolean mapReady = false;

    public TrackMapView(Context context, MapStyle style) {
        super(context);
        // The context must be an Activity, and loadMap further casts it to FragmentActivity; any
        // other context throws ClassCastException.
        this.activity = (Activity) context;
        this.style = style;

        setup(context);
    }

    private void setup(Context context) {
        if (AppConfig.mapEnabled) {
            // The default 0 is boxed to Integer, so a missing or non-Integer stored value yields
            // map type 0.
            mapType = AppSettings.getInstance(activity.getApplication()).get(AppSettings.SettingKey.MAP_TYPE, 0);

            mapWidget = new MapWidget(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            mapWidget.setLayoutParams(params);
            addView(mapWidget);

            loadMap();
        }
    }

    private void loadMap() {
        mapType = AppSettings.getInstance(activity.getApplication()).get(AppSettings.SettingKey.MAP_TYPE, 0);

        MapWidgetOptions options = new MapWidgetOptions(getContext(),
                ((FragmentActivity) activity).getSupportFragmentManager());

        options.setMapType(mapType);
        if (style == MapStyle.STYLE_LIVE) {
            options.setLive();
        }

        // getLastLocation returns null until the proxy's service has bound, in which case no
        // center is set.
        locationSource = LocationProxy.getInstance(activity.getApplication());
        Location location = locationSource.getLastLocation();

        // Only the default map type is centered on the last known location
        if (location != null && mapType == 0) {
            options.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
        }

        // Load failures are only logged. mapReady stays false unless onMapReady runs.
        try {
            mapWidget.load(options, new MapReadyListener() {
                @Override
                public void onMapReady() {
                    mapReady = true;

                    if (mapReadyListener != null) {
                        mapReadyListener.onMapReady(TrackMapView.this);
                    }
                }
            });
        } catch (GpsException | RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides moving the camera, this closes the open segment with the current location as its
     * end, which makes it drawable by reloadCachedTrack, and ends the line the map draws.
     */
    public void centerOnLocation() {
        Location location = locationSource.getLastLocation();
        if (location != null) {
            mapWidget.moveCamera(location.getLatitude(), location.getLongitude());

            synchronized (lock) {
                if (currentSegment != null) {
                    currentSegment[1] = location;
                    currentSegment = null;
                    mapWidget.endTracking(location.getLatitude(), location.getLongitude());
                }
            }
        }
    }

    public void addPoint(double latitude, double longitude) {
        mapWidget.addBitmap(latitude, longitude, null);
    }

    public void addPoint(double latitude, double longitude, boolean snapToRoad) {
        mapWidget.addPoint(latitude, longitude, snapToRoad);
    }

    public void addBitmap(Bitmap bitmap) {
        Location location = locationSource.getLastLocation();
        if (location != null) {
            mapWidget.addBitmap(location.getLatitude(), location.getLongitude(), bitmap);

            // Cache location and bitmap
            Object[] data = new Object[]{location, bitmap};
            synchronized (lock) {
                locationBitmaps.add(data);
                // Keeps the cache bounded: adding an 11th entry drops the oldest, at index 0, so
                // at most 10 remain.
                if (locationBitmaps.size() > 10) {
                    locationBitmaps.remove(0);
                }
            }
        }
    }

    public void drawTrack(List<GpsPoint> points) {
        mapWidget.drawTrack(points);
    }

    public void beginSegment() {
        Location location = locationSource.getLastLocation();
        if (location != null) {
            mapWidget.addMarker(location.getLatitude(), location.getLongitude());

            synchronized (lock) {
                if (currentSegment != null) {
                    // The newer segment replaces the unfinished older one.
                    if (trackSegments.size() > 0) {
                        trackSegments.remove(trackSegments.size() - 1);
                    }

                    currentSegment = null;
                }

                currentSegment = new Object[2];
                // The same array object is both currentSegment and a list entry, so when
                // centerOnLocation sets index 1 the cached entry changes in place.
                trackSegments.add(currentSegment);
                currentSegment[0] = location;
            }
        }
    }

    public void addMarker(double latitude, double longitude) {
        mapWidget.addMarker(latitude, longitude);
    }

    public void clearTrack() {
        mapWidget.setCurrentLocation((Location) null);
    }

    public void moveCamera(double latitude, double longitude) {
        mapWidget.moveCamera(latitude, longitude);
    }

    public void reset() {
        synchronized (lock) {
            // Cached bitmaps and closed segments are dropped. Only an open segment is kept, so its
            // later end still lands in the list.
            trackSegments.clear();
            locationBitmaps.clear();
            if (currentSegment != null) {
                trackSegments.add(currentSegment);
            }
        }

        mapWidget.setCurrentLocation((Location) null);
        // The redraw skips the kept open segment, because its end is still null.
        reloadCachedTrack();
    }

    public boolean isMapReady() {
        return mapReady;
    }

    public void reloadCachedTrack() {
        // Draw bitmaps
        long t = System.currentTimeMillis();
        synchronized (lock) {
            for (Object[] data : locationBitmaps) {
                Location l = (Location) data[0];
                Bitmap b = (Bitmap) data[1];

                mapWidget.addBitmap(l.getLatitude(), l.getLongitude(), b);
            }

            // index carries across segments, so segments are matched in list order, and each
            // search resumes after the point where the previous one stopped.
            List<Location> track = locationSource.getTrackPoints();

            int index = 0;
            for (Object[] segment : trackSegments) {
                Location start = (Location) segment[0];
                Location end = (Location) segment[1];
                if (start != null && end != null) {
                    List<Location> currentTrack = null;
                    // Find track points between begin and end
                    for (; index < track.size(); index++) {
                        Location l = track.get(index);
                        // A match on start begins a new list, and a later repeat of start restarts
                        // it. Points after it are collected up to and including end, without start
                        // itself. For example, track [a, s, p, e, q] with segment (s, e) gives [p,
                        // e].
                        if (start.equals(l)) {
                            currentTrack = new ArrayList<>();
                        } else if (currentTrack != null) {
                            currentTrack.add(l);
                            if (end.equals(l)) {
                                break;
                            }
                        }
                    }

                    // If start is never found, nothing is drawn and index is left at track.size(),
                    // so later segments find nothing. If end is never found, the segment is drawn
                    // up to the last track point.
                    if (currentTrack != null) {
                        mapWidget.addMarker(start.getLatitude(), start.getLongitude());
                        mapWidget.moveCamera(end.getLatitude(), end.getLongitude());
                        mapWidget.drawSegment(currentTrack);
                    }
                }
            }
        }

        // The elapsed time includes waiting for the lock and every widget call made above.
        Log.d("FNMapView", "[Performance] take " + (System.currentTimeMillis() - t) + "ms to reloadCacheTrack");
    }

    public void setMyLocationType(int locationType) {
        mapWidget.setMyLocationType(locationType);
    }

    public void setOnMapReadyListener(OnMapReadyListener listener) {
        mapReadyListener = listener;
    }

    public void setOnMapViewListener(MapViewListener listener) {
        if (mapWidget != null) {
            mapWidget.setOnMapViewListener(listener);
        }
    }
}

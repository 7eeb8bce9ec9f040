/*
 * Tests TrackMapView in its live and preview styles and with maps turned off, and holds helpers
 * the other map tests share: resetting singletons, building fixes, binding the tracking service
 * and simulating a fix. Each view is shown in a Robolectric FragmentActivity, and its GoogleMap is
 * reached through the MapWidget and MapView inside it. The assertions then read the map's
 * polylines, markers and camera directly. The main looper is idled after each step so that work
 * posted by the view and by the location callbacks has run.
 */
package com.zenlavik.fnmulticam.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.gps.core.LocationCallback;
import app.gps.data.GpsDatabase;
import app.gps.data.GpsPoint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.zenlavik.map.service.LocationTrackService;
import com.zenlavik.map.widget.engine.MapViewListener;
import com.zenlavik.map.widget.engine.MapWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackMapViewTest {
    private Application app;
    private FragmentActivity activity;

    /**
     * Nulls the static instance field of LocationProxy, GpsDatabase and AppSettings by reflection,
     * so each is built again for the next test.
     */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{LocationProxy.class, GpsDatabase.class, AppSettings.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Builds a GPS-provider Location whose elapsed-realtime stamp is the same moment in
     * nanoseconds; 1000 ms becomes 1,000,000,000 ns.
     */
    public static Location fix(double lat, double lon, long timeMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(timeMs);
        location.setElapsedRealtimeNanos(timeMs * 1000000L);
        return location;
    }

    /**
     * Grants fine location, creates the service and registers its binder for bindService calls
     * made from the app. startTracking runs only after that, and the idle lets the queued work
     * finish. The service is returned so a test can destroy it.
     */
    static LocationTrackService bindTrackingService(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationTrackService service = Robolectric.buildService(LocationTrackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationTrackService.class), service.onBind(null));
        LocationProxy.getInstance(app).startTracking();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Delivers the fix through the shadow LocationManager and idles so listeners have run before
     * the caller asserts.
     */
    static void simulate(Application app, Location location) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private TrackMapView show(TrackMapView.MapStyle style) {
        TrackMapView view = new TrackMapView(activity, style);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * The view's first child is the MapWidget, and its first child is the MapView. The map arrives
     * through getMapAsync, so the looper is idled, and null is returned if the map never became
     * ready.
     */
    public static GoogleMap mapOf(TrackMapView view) {
        final GoogleMap[] map = new GoogleMap[1];
        MapWidget widget = (MapWidget) view.getChildAt(0);
        ((MapView) widget.getChildAt(0)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * LatLng equality is exact, so a marker must sit precisely at the given coordinates.
     */
    private static boolean hasMarkerAt(GoogleMap map, double lat, double lon) {
        for (Marker marker : map.getMarkers()) {
            if (new LatLng(lat, lon).equals(marker.getPosition())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void liveStyleDrawsRecordedTrackAndRedrawsItFromCache() {
        bindTrackingService(app);
        // This fix arrives before the view exists, so it can reach the view only as recorded
        // track.
        simulate(app, fix(25.00, 121.00, 1000));
        final TrackMapView live = show(TrackMapView.MapStyle.STYLE_LIVE);
        assertTrue(live.isMapReady());
        GoogleMap map = mapOf(live);
        // as the live screen does: fixes move the map, a recording opens and closes a segment
        LocationProxy.getInstance(app).setLocationListener(new LocationCallback() {
            @Override
            public void onLocationChanged(double latitude, double longitude, GpsPoint p) {
                live.addPoint(latitude, longitude, true);
            }

            @Override
            public void onLocationStopped() {
            }
        });
        // Opens the segment that the redraw from cache later shows in trackColor.
        live.beginSegment();
        simulate(app, fix(25.01, 121.01, 2000));
        simulate(app, fix(25.02, 121.02, 3000));
        live.centerOnLocation();
        // This fix comes after centerOnLocation, yet the assertions expect the line to still end
        // at 25.02.
        simulate(app, fix(25.03, 121.03, 4000));

        assertEquals(1, map.getPolylines().size());
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        // The fix recorded before the view and the two fixes after beginSegment form the start of
        // the single line.
        assertEquals(Arrays.asList(new LatLng(25.00, 121.00), new LatLng(25.01, 121.01), new LatLng(25.02, 121.02)),
                line.subList(0, 3));
        assertEquals(new LatLng(25.02, 121.02), line.get(line.size() - 1));
        assertTrue(hasMarkerAt(map, 25.00, 121.00));
        assertTrue(hasMarkerAt(map, 25.02, 121.02));

        // A second live view reloads from the cache. Its polyline in trackColor must hold only the
        // segment's two fixes, and the start marker at 25.00 is drawn again. If no polyline has
        // that colour, segment stays null and getPoints throws.
        TrackMapView next = show(TrackMapView.MapStyle.STYLE_LIVE);
        next.reloadCachedTrack();
        GoogleMap nextMap = mapOf(next);
        Polyline segment = null;
        for (Polyline polyline : nextMap.getPolylines()) {
            if (polyline.getColor() == MapWidget.trackColor) {
                segment = polyline;
            }
        }
        assertEquals(Arrays.asList(new LatLng(25.01, 121.01), new LatLng(25.02, 121.02)), segment.getPoints());
        assertTrue(hasMarkerAt(nextMap, 25.00, 121.00));
    }

    @Test
    public void previewStyleDrawsFileTrackAndMarkers() {
        TrackMapView preview = show(TrackMapView.MapStyle.STYLE_PREVIEW);
        preview.setMyLocationType(0);
        GoogleMap map = mapOf(preview);
        List<GpsPoint> samples = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            samples.add(new GpsPoint(i, 121.0 + i * 0.001, 25.0 + i * 0.001, i * 1000L, 0, 10, "a.mp4"));
        }
        // as the preview screen shows a video, then a photo
        preview.clearTrack();
        preview.drawTrack(samples);
        preview.addMarker(25.0, 121.0);
        preview.moveCamera(25.003, 121.003);
        // After these calls the line keeps only the four drawn samples, and the camera is expected
        // at 25.0,121.0. That is neither the moveCamera target nor the last point added.
        preview.addPoint(25.0, 121.0, false);
        preview.addPoint(25.1, 121.1);

        assertEquals(1, map.getPolylines().size());
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        assertEquals(0xffff0000, map.getPolylines().get(0).getColor());
        assertTrue(hasMarkerAt(map, 25.0, 121.0));
        assertTrue(hasMarkerAt(map, 25.1, 121.1));
        assertEquals(new LatLng(25.0, 121.0), map.getCameraPosition().target);
    }

    @Test
    public void mapsOffGoThroughNoOpEngine() {
        // MAP_TYPE 1 is stored before the view is built, so the view starts with maps turned off.
        AppSettings.getInstance(app).put(AppSettings.SettingKey.MAP_TYPE, 1);
        TrackMapView view = show(TrackMapView.MapStyle.STYLE_PREVIEW);
        final boolean[] disabled = new boolean[1];
        view.setOnMapViewListener(new MapViewListener() {
            @Override
            public void onMapLoaded() {
            }

            @Override
            public void onMapDisabled() {
                disabled[0] = true;
            }
        });
        // The listener is set only after the view was built, yet disabled is already true, so
        // setting a listener is expected to report the disabled state at once.
        assertTrue(disabled[0]);
        assertFalse(view.isMapReady());
        // The widget's first child is then something other than a MapView.
        assertFalse(((MapWidget) view.getChildAt(0)).getChildAt(0) instanceof MapView);

        // Each drawing call must run without throwing when no map exists; the test passes by
        // reaching its end.
        view.clearTrack();
        view.drawTrack(new ArrayList<GpsPoint>());
        view.addMarker(25.0, 121.0);
        view.moveCamera(25.0, 121.0);
        view.addPoint(25.0, 121.0, true);
        view.beginSegment();
        view.centerOnLocation();
        view.reset();
    }
}

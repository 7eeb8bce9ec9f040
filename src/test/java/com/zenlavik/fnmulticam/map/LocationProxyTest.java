/*
 * Runs LocationProxy against the real LocationTrackService, bound through Robolectric, and feeds
 * it fixes through the shadow LocationManager using TrackMapViewTest's helpers. The first test
 * follows each fix to the proxy's callback, its track list, its last location and GpsDatabase,
 * then checks that stopping ends delivery. The second checks that stopping and then starting again
 * resumes tracking.
 */
package com.zenlavik.fnmulticam.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.gps.core.LocationCallback;
import app.gps.data.GpsDatabase;
import app.gps.data.GpsPoint;

import com.zenlavik.map.service.LocationTrackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationProxyTest {

    @Test
    public void serviceRecordsFixesAndProxyHandsThemToCallback() throws Exception {
        // The shared singletons are cleared first so that each is built again for this test.
        TrackMapViewTest.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        LocationTrackService service = TrackMapViewTest.bindTrackingService(app);
        LocationProxy proxy = LocationProxy.getInstance(app);
        final List<GpsPoint> received = new ArrayList<>();
        // A one-element array lets the anonymous callback record that it was stopped.
        final boolean[] stopped = new boolean[1];
        proxy.setLocationListener(new LocationCallback() {
            @Override
            public void onLocationChanged(double latitude, double longitude, GpsPoint point) {
                received.add(point);
            }

            @Override
            public void onLocationStopped() {
                stopped[0] = true;
            }
        });

        TrackMapViewTest.simulate(app, TrackMapViewTest.fix(48.1173, 11.5167, 10000));
        TrackMapViewTest.simulate(app, TrackMapViewTest.fix(48.1180, 11.5170, 11000));

        assertEquals(2, received.size());
        assertEquals(48.1180, received.get(1).getLatitude(), 1e-9);
        assertEquals(2, proxy.getTrackPoints().size());
        assertEquals(11.5170, proxy.getLastLocation().getLongitude(), 1e-9);
        // Both fixes lie between 10000 and 12000 and come back in time order.
        ArrayList<GpsPoint> stored = GpsDatabase.getInstance(app).queryByTimeRange(10000, 12000, false);
        assertEquals(2, stored.size());
        assertEquals(48.1173, stored.get(0).getLatitude(), 1e-9);
        assertEquals(11000, stored.get(1).getTime());

        // After the proxy stops and the service is destroyed, the next fix must not reach the
        // callback: the count stays 2 and onLocationStopped has run.
        proxy.stopTracking();
        service.onDestroy();
        TrackMapViewTest.simulate(app, TrackMapViewTest.fix(48.2, 11.6, 12000));
        assertTrue(stopped[0]);
        assertEquals(2, received.size());
    }

    /** Tracking stopped (the notification's stop) and started again right away follows the phone again. */
    @Test
    public void trackingStartsAgainAfterStop() throws Exception {
        TrackMapViewTest.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        TrackMapViewTest.bindTrackingService(app);
        LocationProxy proxy = LocationProxy.getInstance(app);
        proxy.stopTracking();
        proxy.startTracking();

        TrackMapViewTest.simulate(app, TrackMapViewTest.fix(48.1173, 11.5167, 10000));
        // The fix that follows the restart must still set the proxy's last location.
        assertEquals(48.1173, proxy.getLastLocation().getLatitude(), 1e-9);
    }
}

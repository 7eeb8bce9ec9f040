/*
 * Checks MediaMapView<String> in a FragmentActivity. bind attaches the view, binds a controller
 * from the builder and, when the first child is a MapView, gets its GoogleMap through getMapAsync.
 * Tests then add media points and a route and read back markers and polylines. They also check
 * that a point picked on the map reaches the selection listener and the popup listener. With
 * setMode2(1), the same calls have to run without a map and report nothing.
 */
package com.zenlavik.map.widget.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaMapViewTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity and view.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final MediaMapView<String> view = new MediaMapView<>(activity);

    /**
     * Runs the main looper after binding, and again after getMapAsync so the ready callback has
     * run; the result is null when the first child is not a MapView.
     */
    private GoogleMap bind(MediaMapView.Builder builder) {
        activity.setContentView(view);
        view.bindController(builder, null);
        shadowOf(Looper.getMainLooper()).idle();
        final GoogleMap[] map = new GoogleMap[1];
        if (view.getChildAt(0) instanceof MapView) {
            ((MapView) view.getChildAt(0)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map[0] = googleMap;
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
        }
        return map[0];
    }

    private static Location fix(double lat, double lon, long seconds) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Location time is in milliseconds, so the helper takes seconds and multiplies by 1000.
        location.setTime(seconds * 1000);
        return location;
    }

    @Test
    public void fileMapClustersMarkersAndShowsPopupForPickedMarker() {
        GoogleMap map = bind(new MediaMapView.Builder(activity, activity.getSupportFragmentManager()));
        final List<String> picked = new ArrayList<>();
        view.controller.setSelectionListener(new MapController.SelectionListener<String>() {
            @Override
            public boolean onItemsSelected(ArrayList<String> items) {
                picked.addAll(items);
                // Returns true for the picked items.
                return true;
            }
        });
        final double[] popupPoint = new double[2];
        view.setPopwindowDisplayListener(new PopupListener() {
            @Override
            public void onPopupPointSelected(MediaPopupWindow window, double lat, double lng) {
            }

            @Override
            public void onPointSelected(double lat, double lng) {
                popupPoint[0] = lat;
                popupPoint[1] = lng;
            }
        });

        // a and b are 0.0001 degrees apart, while c is about 0.02 degrees away from both.
        assertTrue(view.selectItem(25.0300, 121.3000, "a.mp4"));
        assertTrue(view.selectItem(25.0301, 121.3001, "b.mp4"));
        assertTrue(view.selectItem(25.0500, 121.3500, "c.jpg"));
        assertTrue(view.isActive());

        // the two files next to each other share one cluster marker, and both are found near either
        assertEquals(2, map.getMarkers().size());
        // A query at a's position also finds b.
        assertEquals(2, view.queryPoints(25.0300, 121.3000).size());
        Marker single = null;
        for (Marker marker : map.getMarkers()) {
            // Finds c's marker by its exact position.
            if (marker.getPosition().equals(new LatLng(25.05, 121.35))) {
                single = marker;
            }
        }
        map.clickMarker(single);
        // Picking the single marker passes only c's item to the listener.
        assertEquals("[c.jpg]", picked.toString());
        assertEquals(25.05, popupPoint[0], 1e-9);
        assertEquals(121.35, popupPoint[1], 1e-9);
        // Robolectric records the last popup window shown; it has to be open after the pick.
        assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void routeIsSplitAtGapsOverOneMinuteAndKeepsLastPoint() {
        GoogleMap map = bind(new MediaMapView.Builder(activity, activity.getSupportFragmentManager()));
        ArrayList<Location> track = new ArrayList<>();
        track.add(fix(25.00, 121.00, 0));
        track.add(fix(25.01, 121.01, 10));
        track.add(fix(25.02, 121.02, 70));
        track.add(fix(25.03, 121.03, 200));
        track.add(fix(25.04, 121.04, 210));
        view.showTrack(track);

        List<Polyline> lines = map.getPolylines();
        assertEquals(2, lines.size());
        // The 60 s gap does not split, so the first line keeps the fixes at 0, 10 and 70 s.
        assertEquals(3, lines.get(0).getPoints().size());
        // The second line runs from the fix at 200 s to the one at 210 s, the last point of the
        // track.
        assertEquals(new LatLng(25.04, 121.04), lines.get(1).getPoints().get(1));
    }

    @Test
    public void mapsOffGoThroughNullMapProvider() {
        // The returned map is not used in this test.
        bind(new MediaMapView.Builder(activity, activity.getSupportFragmentManager()).setMode2(1));
        ArrayList<Location> track = new ArrayList<>();
        track.add(fix(25.00, 121.00, 0));
        view.showTrack(track);
        // This call and showTrack only have to return without error when there is no map.
        view.moveCamera(25.0, 121.0, 10);
        // With no map, adding a point is refused, the view stays inactive and a query finds
        // nothing.
        assertFalse(view.selectItem(25.0, 121.0, "a.mp4"));
        assertFalse(view.isActive());
        assertTrue(view.queryPoints(25.0, 121.0).isEmpty());
    }
}

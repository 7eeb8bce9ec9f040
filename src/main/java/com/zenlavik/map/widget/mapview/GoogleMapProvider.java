package com.zenlavik.map.widget.mapview;

import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.i;

import app.map.common.Dimens;
import app.map.common.Layouts;
import app.map.common.MapSettings;
import app.map.cluster.ClusterRenderer;
import app.map.cluster.MapClusterItem;

import com.zenlavik.map.widget.listener.MapReadyListener;
import com.google.android.gms.maps.g;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.h;

import java.util.ArrayList;

/**
 * MapController backed by a Google map view added to the given panel. mapView, googleMap and
 * clusterManager stay null until GoogleMapReadyCallback runs, so most methods return early or
 * report false before then.
 */
public class GoogleMapProvider<E> extends MapController<E> {

    private Context context;
    private View mapContainer;
    private com.google.android.gms.maps.c_2 mapView;
    private g googleMap;
    private c.g.c.a.f.c_2<MapClusterItem<E>> clusterManager;
    private InfoWindowAdapter infoWindowAdapter;
    private SelectionListener<E> clusterListener;
    private MapClickListener locationListener;
    private LatLng pinnedLocation;
    private h routeLine;
    private MediaPopupWindow popup;
    private g projection;
    private ArrayList<com.google.android.gms.maps.model.e_2> markers = new ArrayList<>();
    private MapReadyListener readyListener;

    public static MapController create(Context context, FragmentManager fragmentManager, ViewGroup mapPanel, LatLng mapCenter) {
        return new GoogleMapProvider<>(context, fragmentManager, mapPanel, mapCenter);
    }

    /**
     * Unlike the other factory, returns null when construction throws IllegalStateException, so
     * callers must check the result.
     */
    public static MapController create(Context context, i supportFragmentManager,
                                ViewGroup mapPanel, LatLng mapCenter) {
        GoogleMapProvider gm;
        try {
            gm = new GoogleMapProvider(context, supportFragmentManager,
                    mapPanel, mapCenter);
        } catch (IllegalStateException e) {
            gm = null;
            Log.e("FileGoogleMapImpl", "error occurs when creating google map");
        }
        return gm;
    }

    /**
     * The fragment manager is not used; the map is added as a child view of mapPanel instead.
     */
    private GoogleMapProvider(Context context, FragmentManager fragmentManager, ViewGroup mapPanel,
                              LatLng mapCenter) {
        this.context = context;
        setupMap(mapPanel, mapCenter);
    }

    private GoogleMapProvider(Context context, i supportFragmentManager,
                              ViewGroup mapPanel, LatLng mapCenter) {
        this.context = context;
        setupMap(mapPanel, mapCenter);
    }

    private void setupMap(ViewGroup mapPanel, LatLng mapCenter) {
        mapContainer = mapPanel;
        // Map lifecycle calls follow window attach and detach: after super on attach, before super
        // on detach.
        com.google.android.gms.maps.d_2 map = new com.google.android.gms.maps.d_2(mapPanel.getContext()) {
            @Override
            protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
                try {
                    super.dispatchRestoreInstanceState(container);
                } catch (IllegalArgumentException e) {
                    // state that can't be restored is ignored
                }
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // the map view follows the attach state of the view
                a((Bundle) null);
                c();
            }

            @Override
            protected void onDetachedFromWindow() {
                b();
                a();
                super.onDetachedFromWindow();
            }
        };
        // Index 0 places the map behind any children already in mapPanel.
        mapPanel.addView(map, 0);
        // Setup finishes asynchronously in GoogleMapReadyCallback, which is also where mapCenter
        // is applied.
        map.a(new GoogleMapReadyCallback(mapCenter));
    }

    private void showPopup(LatLng location) {
        // Nothing is shown or moved without a location, a container and a ready map.
        if (location == null || this.mapContainer == null || this.mapView == null) return;

        Resources r = context.getResources();

        projection = this.mapView.c();
        Point p = projection.a(location);
        int[] screenLocation = new int[2];
        fillScreenLocation(screenLocation);
        // Only the container's vertical screen offset is used, as the limit for placing the popup
        // above the point.
        int yOffset = screenLocation[1];
        int xOffset = screenLocation[0];
        boolean above = true;

        // The popup sits 55 dp left of the point and 80 dp above or below it; at density 2.0 that
        // is 110 and 160 px.
        int xPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55,
                r.getDisplayMetrics());
        int yPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                r.getDisplayMetrics());

        int width = (int) r.getDimension(Dimens.mc_filemap_popup_width);
        int height = (int) r.getDimension(Dimens.mc_filemap_popup_height);

        int x = p.x - xPadding;
        int y = p.y - yPadding;
        // no room above the point: show the popup below it
        if (y <= yOffset) {
            above = false;
            y = p.y + yPadding;
        }

        // The first call creates and shows the window; later calls move and resize the same window
        // until dismissPopup clears it.
        if (popup == null) {
            View popupContent = LayoutInflater.from(context).inflate(Layouts.mc_map_popup,
                    null);
            popup = new MediaPopupWindow(popupContent, width, height, false);
            popup.showAtLocation(this.mapContainer, Gravity.NO_GRAVITY, x, y);
        } else {
            popup.update(x, y, width, height);
        }

        popup.setFlipped(above);
        if (popupListener != null) {
            // The listener is notified on every show or move, not only when the popup is created.
            popupListener.onPopupPointSelected(popup, location.c, location.d);
        }
    }

    private void fillScreenLocation(int[] location) {
        if (mapContainer == null) return;
        mapContainer.getLocationOnScreen(location);
    }

    /**
     * Runs on every camera change. With a pinned location and a ready map, the popup is either
     * moved to follow it or dismissed.
     */
    private void refreshPopup() {
        if (pinnedLocation != null && mapView != null) {
            projection = mapView.c();
            if (projection.a().g.a(pinnedLocation)) {
                showPopup(pinnedLocation);
            } else {
                dismissPopup();
            }
        }
    }

    private void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
            // Cleared so the next showPopup creates a new window instead of updating a dismissed
            // one.
            popup = null;
        }
    }

    @Override
    public ArrayList<Pair<Double, Double>> findPoints(double lat, double lng) {
        ArrayList<Pair<Double, Double>> points = new ArrayList<>();
        if (mapView == null) return points;
        projection = mapView.c();
        for (com.google.android.gms.maps.model.e_2 marker : markers) {
            com.google.android.gms.maps.model.LatLng latLng = marker.a();
            Point p1 = projection.a(new com.google.android.gms.maps.model.LatLng(lat, lng));
            Point p2 = projection.a(latLng);
            double distance = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
            if (distance <= 70) {
                points.add(new Pair<>(latLng.c, latLng.d));
            }
        }
        return points;
    }

    @Override
    public void reset() {
        // mapView and clusterManager are used without checks, so this must run only after the map
        // is ready.
        mapView.a();
        clusterManager.a();
        if (markers != null) {
            for (int i = 0; i < markers.size(); ++i) {
                markers.get(i).b();
                markers.remove(i);
            }
            markers.clear();
        }
    }

    @Override
    public void moveCamera(double latitude, double longitude, float zoomFactor) {
        if (mapView == null) return;
        if (zoomFactor < 0) {
            zoomFactor = mapView.b().d;
        }

        LatLng mapCenter = new LatLng(latitude, longitude);
        com.google.android.gms.maps.model.CameraPosition.a_2 builder = new com.google.android.gms.maps.model.CameraPosition.a_2();
        CameraPosition position;
        builder.a(mapCenter);
        // The zoom always comes from MapSettings.zoom, the value last stored by the camera change
        // listener.
        builder.c(MapSettings.zoom);
        builder.a(0);
        builder.b(0);
        position = builder.a();

        mapView.a();
        mapView.b(com.google.android.gms.maps.b_2.a(position));
    }

    @Override
    public void setMode(int mode) {
        if (mapView == null) return;
        // Controller modes 0 to 3 map onto the map's type codes 1, 2, 4 and 3; other modes leave
        // the map unchanged.
        switch (mode) {
            case 0:
                mapView.a(1);
                break;
            case 1:
                mapView.a(2);
                break;
            case 2:
                mapView.a(4);
                break;
            case 3:
                mapView.a(3);
                break;
            default:
                break;
        }
    }

    @Override
    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
    }

    @Override
    public void setSelectionListener(SelectionListener<E> selectionListener) {
        this.clusterListener = selectionListener;
    }

    @Override
    public void setMapClickListener(MapClickListener mapClickListener) {
        this.locationListener = mapClickListener;
    }

    @Override
    public void setReadyListener(MapReadyListener mapReadyListener) {
        readyListener = mapReadyListener;
    }

    @Override
    public void showTrack(ArrayList<Location> gpsList) {
        long timeGap;
        // An empty list draws nothing and keeps the current route.
        if (gpsList.size() == 0) return;
        if (routeLine != null) {
            routeLine.a();
        }
        com.google.android.gms.maps.model.i polyline = new com.google.android.gms.maps.model.i();
        for (int i = 0, j = 1; i < gpsList.size() - 1; ++i, ++j) {
            // Location times are in milliseconds, so the gap is truncated to whole seconds; 59999
            // ms counts as 59.
            timeGap = (gpsList.get(j).getTime() - gpsList.get(i).getTime()) / 1000;
            if (timeGap < 60) {
                polyline.a(new com.google.android.gms.maps.model.LatLng(gpsList.get(i).getLatitude(),
                        gpsList.get(i).getLongitude()));
            }
            // a gap of over a minute or the end of the list closes the current line
            if (timeGap > 60 || j == gpsList.size() - 1) {
                polyline.a(7.0F);
                polyline.a(Color.RED);
                if (mapView != null) {
                    routeLine = mapView.a(polyline);
                }
                // A fresh line starts after each close, so points on either side of a gap are
                // never joined.
                polyline = new com.google.android.gms.maps.model.i();
            }
        }
    }


    @Override
    public boolean isActive() {
        if (mapView != null && clusterManager != null) {
            clusterManager.b();
            return true;
        }
        return false;
    }


    @Override
    public boolean selectItem(double lat, double lng, E data) {
        if (mapView != null && clusterManager != null) {
            MapClusterItem<E> clusterItem = new MapClusterItem<E>(
                    new LatLng(lat, lng), data);
            clusterManager.a(clusterItem);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void addPoint(double lat, double lng) {
        // Only moves the camera to the point at the stored zoom, without the extra mapView call
        // that moveCamera makes first.
        if (mapView == null) return;
        LatLng mapCenter = new LatLng(lat, lng);
        com.google.android.gms.maps.model.CameraPosition.a_2 builder = new com.google.android.gms.maps.model.CameraPosition.a_2();
        CameraPosition position;
        builder.a(mapCenter);
        builder.c(MapSettings.zoom);
        builder.a(0);
        builder.b(0);
        position = builder.a();

        mapView.b(com.google.android.gms.maps.b_2.a(position));
    }

    /**
     * c and d forward to infoWindowAdapter. This callback is handed to the map for that only when
     * infoWindowAdapter was set before the map became ready.
     */
    class GoogleMapReadyCallback implements com.google.android.gms.maps.f, com.google.android.gms.maps.c_2.a_2 {

        private LatLng initialLocation;

        public GoogleMapReadyCallback(LatLng mapCenter) {
            initialLocation = mapCenter;
        }

        @Override
        public void a(com.google.android.gms.maps.c_2 googleMap) {
            mapView = googleMap;
            GoogleMapProvider.this.googleMap = mapView.c();

            mapView.a(1);
            com.google.android.gms.maps.h mapsUiSettings = googleMap
                    .d();
            mapsUiSettings.d(false);

            // Below API 23 permissions are granted at install time, so only newer releases need
            // the runtime check.
            if (Build.VERSION.SDK_INT >= 23) {
                if (b.f.d.a_2.a(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    mapView.a(true);
                }
            } else {
                mapView.a(true);
            }

            mapsUiSettings.b(true);
            mapsUiSettings.c(false);
            mapsUiSettings.a(true);

            if (infoWindowAdapter != null) {
                mapView.a(this);
            }

            if (initialLocation != null) {
                addPoint(initialLocation.c, initialLocation.d);
            }

            mapView
                    .a(new com.google.android.gms.maps.c_2.e_2() {
                        @Override
                        public void a(LatLng latLng) {
                            // With a click listener set, a click goes to it and the popup stays;
                            // without one, a click dismisses the popup and clears the pin.
                            if (locationListener != null) {
                                locationListener.onMapClick(latLng.c, latLng.d);
                            } else {
                                dismissPopup();
                                pinnedLocation = null;
                            }
                        }
                    });

            mapView
                    .a(new com.google.android.gms.maps.c_2.b_2() {
                        @Override
                        public void a(CameraPosition cameraPosition) {
                            // remember the zoom for later camera moves
                            MapSettings.zoom = cameraPosition.d;
                            refreshPopup();
                        }
                    });

            // Created only once the map exists; the same instance is then registered under three
            // listener interfaces of the map.
            clusterManager = new c.g.c.a.f.c_2<>(context, mapView);
            mapView
                    .a((com.google.android.gms.maps.c_2.c_3) clusterManager);
            mapView.a((com.google.android.gms.maps.c_2.f) clusterManager);
            mapView.a((com.google.android.gms.maps.c_2.d_2) clusterManager);
            clusterManager
                    .a(new ClusterRenderer(context,
                            mapView, clusterManager));

            clusterManager
                    .a(new c.g.c.a.f.c_2.c_3<MapClusterItem<E>>() {

                        @Override
                        public boolean a(
                                c.g.c.a.f.a_2<MapClusterItem<E>> cluster) {
                            if (clusterListener != null) {
                                ArrayList<E> list = new ArrayList<>();
                                for (MapClusterItem<E> item : cluster.a()) {
                                    list.add(item.getUserInfo());
                                }
                                clusterListener.onItemsSelected(list);
                            }
                            return false;
                        }
                    });

            clusterManager
                    .a(new c.g.c.a.f.c_2.e_2<MapClusterItem<E>>() {
                        @Override
                        public boolean a(MapClusterItem<E> item) {
                            if (clusterListener != null) {
                                ArrayList<E> list = new ArrayList<>();
                                list.add(item.getUserInfo());
                                clusterListener.onItemsSelected(list);
                            }
                            return false;
                        }
                    });

            // Notified last, after all listeners and the cluster manager are in place.
            // readyListener is read only here, so one set after the map is ready is never called.
            if (readyListener != null) {
                readyListener.onMapReady();
            }
        }

        @Override
        public View c(com.google.android.gms.maps.model.e_2 marker) {
            return infoWindowAdapter.getInfoContents(marker);
        }

        @Override
        public View d(com.google.android.gms.maps.model.e_2 marker) {
            return infoWindowAdapter.getInfoWindow(marker);
        }
    }
}

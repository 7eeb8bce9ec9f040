/*
 * Puts a Google MapView into a given panel and drives it through the MapController calls. The map
 * arrives asynchronously in GoogleMapReadyCallback.onMapReady, which stores it, configures it and
 * wires up a ClusterManager; until then most calls return early or report false. Items added with
 * selectItem are clustered. Tapping a cluster or an item pins its position, shows a popup there
 * and hands the items' data to the selection listener. Camera changes keep the popup on the pinned
 * point, and showTrack draws GPS tracks as red polylines split at time gaps.
 */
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

import androidx.core.content.ContextCompat;

import app.map.common.Dimens;
import app.map.common.Layouts;
import app.map.common.MapSettings;
import app.map.cluster.ClusterRenderer;
import app.map.cluster.MapClusterItem;

import com.zenlavik.map.widget.listener.MapReadyListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;

public class GoogleMapProvider<E> extends MapController<E> {

    private Context context;
    private View mapContainer;
    private GoogleMap mapView;
    private Projection googleMap;
    private ClusterManager<MapClusterItem<E>> clusterManager;
    private InfoWindowAdapter infoWindowAdapter;
    private SelectionListener<E> clusterListener;
    private MapClickListener locationListener;
    /**
     * Position of the last tapped cluster or item; refreshPopup follows it on camera moves until a
     * map click without a click listener clears it.
     */
    private LatLng pinnedLocation;
    /**
     * Polylines drawn by the last showTrack call, kept so the next call can remove them.
     */
    private ArrayList<Polyline> routeLines = new ArrayList<>();
    private MediaPopupWindow popup;
    private Projection projection;
    private ArrayList<Marker> markers = new ArrayList<>();
    // The items given to selectItem, which the cluster manager draws as markers.
    private ArrayList<MapClusterItem<E>> items = new ArrayList<>();
    private MapReadyListener readyListener;

    public static MapController create(Context context, FragmentManager fragmentManager, ViewGroup mapPanel, LatLng mapCenter) {
        return new GoogleMapProvider<>(context, fragmentManager, mapPanel, mapCenter);
    }

    /**
     * Unlike the other factory, an IllegalStateException during construction is logged and null is
     * returned, so callers of this one must handle null.
     */
    public static MapController create(Context context, androidx.fragment.app.FragmentManager supportFragmentManager,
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

    private GoogleMapProvider(Context context, FragmentManager fragmentManager, ViewGroup mapPanel,
                              LatLng mapCenter) {
        this.context = context;
        setupMap(mapPanel, mapCenter);
    }

    private GoogleMapProvider(Context context, androidx.fragment.app.FragmentManager supportFragmentManager,
                              ViewGroup mapPanel, LatLng mapCenter) {
        this.context = context;
        setupMap(mapPanel, mapCenter);
    }

    private void setupMap(ViewGroup mapPanel, LatLng mapCenter) {
        mapContainer = mapPanel;
        // Anonymous MapView subclass, so the map's lifecycle calls follow window attachment rather
        // than an activity.
        MapView map = new MapView(mapPanel.getContext()) {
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
                onCreate((Bundle) null);
                onResume();
            }

            @Override
            protected void onDetachedFromWindow() {
                // the marker's popup goes with the map (a file opened from its list covers the map)
                dismissPopup();
                // Pause then destroy, the reverse of the create-then-resume order used on attach.
                onPause();
                onDestroy();
                super.onDetachedFromWindow();
            }
        };
        // Index 0 puts the map beneath any other children of the panel.
        mapPanel.addView(map, 0);
        // The map is delivered later to onMapReady; mapView stays null until then.
        map.getMapAsync(new GoogleMapReadyCallback(mapCenter));
    }

    /**
     * Places a popup near the screen position of location, creating the window on first use and
     * moving it on later calls; it does nothing before the map is ready.
     */
    private void showPopup(LatLng location) {
        if (location == null || this.mapContainer == null || this.mapView == null) return;

        Resources r = context.getResources();

        projection = this.mapView.getProjection();
        Point p = projection.toScreenLocation(location);
        int[] screenLocation = new int[2];
        fillScreenLocation(screenLocation);
        // The container's screen offset moves the popup into screen coordinates; its vertical part
        // is also the limit for placing the popup above the point.
        int yOffset = screenLocation[1];
        int xOffset = screenLocation[0];
        boolean above = true;

        // Offsets given in dp are converted to pixels for the current display density.
        int xPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55,
                r.getDisplayMetrics());
        int yPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                r.getDisplayMetrics());

        int width = (int) r.getDimension(Dimens.mc_filemap_popup_width);
        int height = (int) r.getDimension(Dimens.mc_filemap_popup_height);

        // Example at density 2: the paddings are 110 px across and 160 px down. A point at y 100
        // in a container at screen y 50 gives y = -10, which is not greater than 50, so the popup
        // goes below at 100 + 50 + 160 = 310.
        int x = p.x + xOffset - xPadding;
        int y = p.y + yOffset - yPadding;
        // no room above the point: show the popup below it
        if (y <= yOffset) {
            above = false;
            y = p.y + yOffset + yPadding;
        }

        // A dismissed popup is set to null, so the next call builds a new window instead of
        // updating a closed one.
        if (popup == null) {
            View popupContent = LayoutInflater.from(context).inflate(Layouts.mc_map_popup,
                    null);
            popup = new MediaPopupWindow(popupContent, width, height, false);
            popup.showAtLocation(this.mapContainer, Gravity.NO_GRAVITY, x, y);
        } else {
            popup.update(x, y, width, height);
        }

        // Passes true when the popup sits above the point and false when it was moved below.
        popup.setFlipped(above);
        if (popupListener != null) {
            popupListener.onPopupPointSelected(popup, location.latitude, location.longitude);
        }
    }

    private void fillScreenLocation(int[] location) {
        if (mapContainer == null) return;
        mapContainer.getLocationOnScreen(location);
    }

    /**
     * Called on every camera change. The popup follows the pinned point while it stays in the
     * visible region. When the point leaves, the popup is closed but stays pinned, so it reappears
     * once the point is back in view.
     */
    private void refreshPopup() {
        if (pinnedLocation != null && mapView != null) {
            projection = mapView.getProjection();
            if (projection.getVisibleRegion().latLngBounds.contains(pinnedLocation)) {
                showPopup(pinnedLocation);
            } else {
                dismissPopup();
            }
        }
    }

    private void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Collects the positions of selected items whose screen position lies within 70 pixels of the
     * given point's. An item 30 px across and 40 px down is 50 px away and is included. Returns an
     * empty list before the map is ready.
     */
    @Override
    public ArrayList<Pair<Double, Double>> findPoints(double lat, double lng) {
        ArrayList<Pair<Double, Double>> points = new ArrayList<>();
        if (mapView == null) return points;
        projection = mapView.getProjection();
        for (MapClusterItem<E> item : items) {
            com.google.android.gms.maps.model.LatLng latLng = item.getPosition();
            Point p1 = projection.toScreenLocation(new com.google.android.gms.maps.model.LatLng(lat, lng));
            Point p2 = projection.toScreenLocation(latLng);
            double distance = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
            if (distance <= 70) {
                points.add(new Pair<>(latLng.latitude, latLng.longitude));
            }
        }
        return points;
    }

    /**
     * Clears everything drawn on the map together with the cluster items and the items list, so
     * findPoints no longer matches removed items.
     */
    @Override
    public void reset() {
        mapView.clear();
        clusterManager.clearItems();
        items.clear();
        if (markers != null) {
            for (int i = 0; i < markers.size(); ++i) {
                markers.get(i).remove();
            }
            markers.clear();
        }
    }

    /**
     * Camera moves are instant and reset bearing and tilt to zero.
     */
    @Override
    public void moveCamera(double latitude, double longitude, float zoomFactor) {
        if (mapView == null) return;
        if (zoomFactor < 0) {
            zoomFactor = mapView.getCameraPosition().zoom;
        }

        LatLng mapCenter = new LatLng(latitude, longitude);
        CameraPosition.Builder builder = new CameraPosition.Builder();
        CameraPosition position;
        builder.target(mapCenter);
        // A negative zoomFactor keeps the current zoom.
        builder.zoom(zoomFactor);
        builder.bearing(0);
        builder.tilt(0);
        position = builder.build();

        mapView.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Maps modes 0 to 3 onto the GoogleMap types normal, satellite, hybrid and terrain; other
     * values leave the type unchanged.
     */
    @Override
    public void setMode(int mode) {
        if (mapView == null) return;
        switch (mode) {
            case 0:
                mapView.setMapType(1);
                break;
            case 1:
                mapView.setMapType(2);
                break;
            case 2:
                mapView.setMapType(4);
                break;
            case 3:
                mapView.setMapType(3);
                break;
            default:
                break;
        }
    }

    /**
     * Takes effect only if set before the map is ready, since onMapReady registers the adapter
     * only when this field is non-null.
     */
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

    /**
     * Must be set before the map is ready, because onMapReady reads it once, at its end.
     */
    @Override
    public void setReadyListener(MapReadyListener mapReadyListener) {
        readyListener = mapReadyListener;
    }

    /**
     * Replaces the drawn track with polylines through consecutive locations, starting a new line
     * where two neighbours are over 60 s apart.
     */
    @Override
    public void showTrack(ArrayList<Location> gpsList) {
        long timeGap;
        // An empty list returns before the old lines are removed, so the previous track stays; a
        // single location removes them and draws nothing.
        if (gpsList.size() == 0) return;
        for (Polyline line : routeLines) {
            line.remove();
        }
        routeLines.clear();
        PolylineOptions polyline = new PolylineOptions();
        for (int i = 0, j = 1; i < gpsList.size() - 1; ++i, ++j) {
            // Whole seconds, so a 60.9 s gap truncates to 60 and does not split the line.
            timeGap = (gpsList.get(j).getTime() - gpsList.get(i).getTime()) / 1000;
            polyline.add(new com.google.android.gms.maps.model.LatLng(gpsList.get(i).getLatitude(),
                    gpsList.get(i).getLongitude()));
            // a gap of over a minute or the end of the list closes the current line
            if (timeGap > 60 || j == gpsList.size() - 1) {
                // Example with times 0, 10, 100 and 110 s: the 90 s gap ends the first line at the
                // second point without adding the third. The last pair then forms a second line
                // through the third and fourth points.
                if (timeGap <= 60) {
                    polyline.add(new com.google.android.gms.maps.model.LatLng(gpsList.get(j).getLatitude(),
                            gpsList.get(j).getLongitude()));
                }
                polyline.width(7.0F);
                polyline.color(Color.RED);
                // Without a ready map, the options are built and discarded.
                if (mapView != null) {
                    routeLines.add(mapView.addPolyline(polyline));
                }
                polyline = new PolylineOptions();
            }
        }
    }


    /**
     * Also makes the cluster manager recluster, which draws items added by selectItem; returns
     * whether the map and cluster manager exist.
     */
    @Override
    public boolean isActive() {
        if (mapView != null && clusterManager != null) {
            clusterManager.cluster();
            return true;
        }
        return false;
    }


    /**
     * Adds one item carrying data at the position, to both the cluster manager and the items list;
     * returns false and adds nothing before the map is ready.
     */
    @Override
    public boolean selectItem(double lat, double lng, E data) {
        if (mapView != null && clusterManager != null) {
            MapClusterItem<E> clusterItem = new MapClusterItem<E>(
                    new LatLng(lat, lng), data);
            clusterManager.addItem(clusterItem);
            items.add(clusterItem);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Centres the camera on the point at the zoom that the last camera change stored in
     * MapSettings.
     */
    @Override
    public void addPoint(double lat, double lng) {
        if (mapView == null) return;
        LatLng mapCenter = new LatLng(lat, lng);
        CameraPosition.Builder builder = new CameraPosition.Builder();
        CameraPosition position;
        builder.target(mapCenter);
        builder.zoom(MapSettings.zoom);
        builder.bearing(0);
        builder.tilt(0);
        position = builder.build();

        mapView.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Receives the map once it is ready. When an adapter was set, it also serves as the map's info
     * window adapter and forwards calls to it.
     */
    class GoogleMapReadyCallback implements OnMapReadyCallback, GoogleMap.InfoWindowAdapter {

        private LatLng initialLocation;

        public GoogleMapReadyCallback(LatLng mapCenter) {
            initialLocation = mapCenter;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mapView = googleMap;
            GoogleMapProvider.this.googleMap = mapView.getProjection();

            mapView.setMapType(1);
            UiSettings mapsUiSettings = googleMap
                    .getUiSettings();
            mapsUiSettings.setZoomControlsEnabled(false);

            // From API 23, location permission is granted at run time, so the my-location layer is
            // enabled only when fine location is granted; older versions grant it at install.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    mapView.setMyLocationEnabled(true);
                }
            } else {
                mapView.setMyLocationEnabled(true);
            }

            mapsUiSettings.setCompassEnabled(true);
            mapsUiSettings.setMapToolbarEnabled(false);
            mapsUiSettings.setAllGesturesEnabled(true);

            if (infoWindowAdapter != null) {
                mapView.setInfoWindowAdapter(this);
            }

            if (initialLocation != null) {
                addPoint(initialLocation.latitude, initialLocation.longitude);
            }

            mapView
                    .setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            // With a click listener, the popup and pin stay. Without one, a map
                            // click closes the popup and unpins it, so refreshPopup does not bring
                            // it back.
                            if (locationListener != null) {
                                locationListener.onMapClick(latLng.latitude, latLng.longitude);
                            } else {
                                dismissPopup();
                                pinnedLocation = null;
                            }
                        }
                    });

            mapView
                    .setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            // remember the zoom for later camera moves
                            MapSettings.zoom = cameraPosition.zoom;
                            refreshPopup();
                        }
                    });

            // The cluster manager receives camera idle, marker click and info window click events.
            // It reclusters when the camera stops and passes taps to the cluster and item
            // listeners set below.
            clusterManager = new ClusterManager<>(context, mapView);
            mapView
                    .setOnCameraIdleListener((GoogleMap.OnCameraIdleListener) clusterManager);
            mapView.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) clusterManager);
            mapView.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) clusterManager);
            clusterManager
                    .setRenderer(new ClusterRenderer(context,
                            mapView, clusterManager));

            clusterManager
                    .setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MapClusterItem<E>>() {

                        @Override
                        public boolean onClusterClick(
                                Cluster<MapClusterItem<E>> cluster) {
                            pinnedLocation = cluster.getPosition();
                            showPopup(pinnedLocation);
                            if (clusterListener != null) {
                                ArrayList<E> list = new ArrayList<>();
                                for (MapClusterItem<E> item : cluster.getItems()) {
                                    list.add(item.getUserInfo());
                                }
                                clusterListener.onItemsSelected(list);
                            }
                            // Returning false leaves the map's default marker click handling in
                            // place.
                            return false;
                        }
                    });

            clusterManager
                    .setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MapClusterItem<E>>() {
                        @Override
                        public boolean onClusterItemClick(MapClusterItem<E> item) {
                            pinnedLocation = item.getPosition();
                            showPopup(pinnedLocation);
                            if (clusterListener != null) {
                                ArrayList<E> list = new ArrayList<>();
                                list.add(item.getUserInfo());
                                clusterListener.onItemsSelected(list);
                            }
                            return false;
                        }
                    });

            // Called last, after the map and cluster manager exist, so the listener can add items
            // at once.
            if (readyListener != null) {
                readyListener.onMapReady();
            }
        }

        @Override
        public View getInfoContents(Marker marker) {
            return infoWindowAdapter.getInfoContents(marker);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return infoWindowAdapter.getInfoWindow(marker);
        }
    }
}

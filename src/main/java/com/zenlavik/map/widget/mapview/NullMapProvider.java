/*
 * Implements every MapController call as a no-op. isActive reports an inactive map, selectItem
 * reports that nothing was added, and findPoints returns a new empty list: the same answers
 * GoogleMapProvider gives before its map is ready. Both factories ignore every argument except the
 * context, and the constructor ignores that too.
 */
package com.zenlavik.map.widget.mapview;

import android.app.FragmentManager;
import android.content.Context;
import android.location.Location;
import android.util.Pair;
import android.view.ViewGroup;

import com.zenlavik.map.widget.listener.MapReadyListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * {@link MapController} that shows no map and ignores all calls.
 */
public class NullMapProvider<E> extends MapController<E> {
    public static MapController create(Context context, FragmentManager fragmentManager, ViewGroup mapPanel,
                                LatLng mapCenter) {
        return new NullMapProvider<>(context);
    }

    public static MapController create(Context context, androidx.fragment.app.FragmentManager supportFragmentManager, ViewGroup mapPanel,
                                LatLng mapCenter) {
        return new NullMapProvider<>(context);
    }

    private NullMapProvider(Context context) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void moveCamera(double lat, double lng, float zoomFactor) {
    }

    @Override
    public void setMode(int mode) {
    }

    @Override
    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
    }

    @Override
    public void setSelectionListener(SelectionListener<E> selectionListener) {
    }

    @Override
    public void setMapClickListener(MapClickListener mapClickListener) {
    }

    @Override
    public void setReadyListener(MapReadyListener mapReadyListener) {
    }

    @Override
    public void showTrack(ArrayList<Location> locations) {
    }

    /**
     * False tells callers there is no map to cluster or draw on.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * The item is dropped and false is returned, as when no map exists.
     */
    @Override
    public boolean selectItem(double lat, double lng, E item) {
        return false;
    }

    @Override
    public void addPoint(double lat, double lng) {
    }

    /**
     * A new list on each call, so callers may add to it without affecting later results.
     */
    @Override
    public ArrayList<Pair<Double, Double>> findPoints(double lat, double lng) {
        return new ArrayList<>();
    }
}

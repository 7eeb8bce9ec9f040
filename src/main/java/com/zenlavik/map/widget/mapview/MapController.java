/*
 * Declares what a map provider behind MediaMapView must do, with E the type of item that can be
 * selected on the map. Camera, mode, track, selection and point-lookup methods are abstract. The
 * popup listener is held here in a protected field for subclasses to use. Three nested interfaces
 * carry selection, map-click and info-window callbacks back to the caller.
 */
package com.zenlavik.map.widget.mapview;

import android.location.Location;
import android.util.Pair;
import android.view.View;

import com.zenlavik.map.widget.listener.MapReadyListener;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public abstract class MapController<E> {
    protected PopupListener popupListener;

    public abstract void reset();

    public abstract void moveCamera(double lat, double lng, float zoom);

    public abstract void setMode(int mode);

    public abstract void setInfoWindowAdapter(InfoWindowAdapter adapter);

    /**
     * Passing null detaches the listener, which MediaMapView does when it leaves the window.
     */
    public void setPopupListener(PopupListener listener) {
        popupListener = listener;
    }

    public abstract void setSelectionListener(SelectionListener<E> listener);

    public abstract void setMapClickListener(MapClickListener listener);

    public abstract void setReadyListener(MapReadyListener listener);

    public abstract void showTrack(ArrayList<Location> points);

    /**
     * Returns whether the provider accepted the selection.
     */
    public abstract boolean selectItem(double lat, double lng, E obj);

    public abstract ArrayList<Pair<Double,Double>> findPoints(double lat, double lng);

    public abstract boolean isActive();

    public abstract void addPoint(double lat, double lng);

    public interface SelectionListener<E>{
        boolean onItemsSelected(ArrayList<E> items);
    }

    public interface MapClickListener{
        boolean onMapClick(double lat, double lng);
    }

    public interface InfoWindowAdapter{

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

}

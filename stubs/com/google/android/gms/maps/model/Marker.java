// Stand-in for Google Maps' Marker (play-services-maps cannot run under Robolectric).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private boolean visible = true;

    /**
     * Google Maps makes markers only through GoogleMap.addMarker, but this one is built from its
     * owner list, and remove only drops it from that list.
     */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}

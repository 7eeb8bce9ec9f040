// Stand-in for Google Maps' UiSettings (play-services-maps cannot run under Robolectric): it only keeps the flags.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean allGestures = true, compass = true, mapToolbar = true, zoomControls;

    public void setAllGesturesEnabled(boolean enabled) {
        allGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}

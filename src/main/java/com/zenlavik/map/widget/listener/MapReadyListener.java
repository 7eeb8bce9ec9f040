package com.zenlavik.map.widget.listener;

/**
 * Called once the map behind a view is ready to draw.
 */
public interface MapReadyListener {
    void onMapReady();
}

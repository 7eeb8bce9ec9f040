package com.zenlavik.map.widget.engine;

/**
 * Events of the map behind a MapWidget.
 */
public interface MapViewListener {
    default void onMapClick() {
    }

    void onMapLoaded();

    /**
     * The map could not be loaded and the widget shows none.
     */
    void onMapDisabled();
}

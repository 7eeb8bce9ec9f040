/*
 * Callback for map points picked from a popup window or directly.
 */
package com.zenlavik.map.widget.mapview;

public interface PopupListener {
     void onPopupPointSelected(MediaPopupWindow window, double lat, double lng);

     void onPointSelected(double lat, double lng);
}

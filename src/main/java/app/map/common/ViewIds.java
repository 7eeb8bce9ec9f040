/*
 * Gathers the map module's resource view ids, such as the speed dashboard's pointer and unit
 * texts, as constants for the map views.
 */
package app.map.common;

import com.zenlavik.map.R;

/**
 * View ids of the map views.
 */
public class ViewIds {
    public static final int gps_position = R.id.gps_position;
    public static final int gps_location = R.id.gps_location;
    public static final int small_kmText = R.id.small_kmText;
    public static final int mphText = R.id.mphText;
    public static final int kmText = R.id.kmText;
    public static final int speed_pointer = R.id.speed_pointer;
    public static final int video_dashboard_bg = R.id.video_dashboard_bg;
}

package app.map.common;

import com.zenlavik.map.R;

/**
 * Layout ids of the map views.
 */
public class Layouts {
    public static final int mc_gps_position_info = R.layout.mc_gps_position_info;
    public static final int mc_map_popup = R.layout.mc_map_popup;
}

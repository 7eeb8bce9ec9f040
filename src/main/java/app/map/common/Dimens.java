package app.map.common;

import com.zenlavik.map.R;

/**
 * Dimension ids of the map views.
 */
public class Dimens {
    public static final int mc_filemap_popup_width = R.dimen.mc_filemap_popup_width;
    public static final int mc_filemap_popup_height = R.dimen.mc_filemap_popup_height;
}

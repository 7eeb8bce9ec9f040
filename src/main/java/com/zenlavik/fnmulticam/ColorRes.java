/*
 * Gives each listed R.color id a second name under ColorRes, one public static final int per
 * resource. Each field holds the id itself, not a colour value. The class cannot be instantiated,
 * and every field has the same name as its resource, so a renamed or removed colour resource fails
 * the build here.
 */
package com.zenlavik.fnmulticam;

/** Resource ids (R.color) under the names the code uses; compile-time constants, so that switches can use them. */
public final class ColorRes {
    private ColorRes() {
    }

    /**
     * These are ids, not ARGB values; resolve them through Resources or ContextCompat before
     * painting.
     */
    public static final int mc_live_stream_launch_choose_service_text = R.color.mc_live_stream_launch_choose_service_text;
    public static final int mc_live_stream_launch_web_link_text = R.color.mc_live_stream_launch_web_link_text;
    public static final int mc_live_stream_launch_web_link_message = R.color.mc_live_stream_launch_web_link_message;
    public static final int mc_live_stream_launch_login_text = R.color.mc_live_stream_launch_login_text;
    public static final int mc_live_stream_launch_un_login_text = R.color.mc_live_stream_launch_un_login_text;
    public static final int mc_live_stream_preview_off_air = R.color.mc_live_stream_preview_off_air;
    public static final int mc_live_stream_preview_control_text = R.color.mc_live_stream_preview_control_text;
    public static final int mc_live_stream_preview_help_text = R.color.mc_live_stream_preview_help_text;
    public static final int mc_live_stream_preview_watch_on_facebook_text = R.color.mc_live_stream_preview_watch_on_facebook_text;
    public static final int mc_actionbar_bg = R.color.mc_actionbar_bg;
    public static final int mc_actionbar_msg = R.color.mc_actionbar_msg;
    public static final int mc_actionbar_title = R.color.mc_actionbar_title;
    /**
     * white, transparent and black are the app's own resources, not android.R.color or Color
     * constants, so the app's values apply.
     */
    public static final int white = R.color.white;
    public static final int transparent = R.color.transparent;
    public static final int mc_preview_selected_bg = R.color.mc_preview_selected_bg;
    public static final int mc_actionbar_pop_item_start_bg = R.color.mc_actionbar_pop_item_start_bg;
    public static final int mc_actionbar_pop_item_end_bg = R.color.mc_actionbar_pop_item_end_bg;
    public static final int mc_actionbar_popup_title = R.color.mc_actionbar_popup_title;
    public static final int mc_actionbar_popup_msg = R.color.mc_actionbar_popup_msg;
    public static final int mc_connection_local_connected_bg = R.color.mc_connection_local_connected_bg;
    public static final int mc_connection_remote_connected_bg = R.color.mc_connection_remote_connected_bg;
    public static final int black = R.color.black;
    public static final int mc_analysis_text_bg = R.color.mc_analysis_text_bg;
    public static final int mc_analysis_txt_title_bg = R.color.mc_analysis_txt_title_bg;
    public static final int mc_dialog_divider = R.color.mc_dialog_divider;
    public static final int mc_main_bg_level1 = R.color.mc_main_bg_level1;
    /**
     * The doubled prefix is the resource's own name and must stay as it is for the reference to
     * resolve.
     */
    public static final int mc_mc_file_list_item_bg_selected = R.color.mc_mc_file_list_item_bg_selected;
}

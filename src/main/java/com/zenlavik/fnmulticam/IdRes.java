package com.zenlavik.fnmulticam;

/** Resource ids (R.id) under the names the code uses; compile-time constants, so that switches can use them. */
public final class IdRes {
    private IdRes() {
    }

    public static final int audio_progressbar = R.id.audio_progressbar;
    public static final int btn_play = R.id.btn_play;
    public static final int btn_record_stop = R.id.btn_record_stop;
    public static final int ed_text = R.id.ed_text;
    public static final int edit_fragment_draw_view = R.id.edit_fragment_draw_view;
    public static final int edit_fragment_fnpv = R.id.edit_fragment_fnpv;
    public static final int edit_fragment_fnvv = R.id.edit_fragment_fnvv;
    public static final int edit_fragment_progress = R.id.edit_fragment_progress;
    public static final int editing_type = R.id.editing_type;
    public static final int function_control_hs_draw_line_ll = R.id.function_control_hs_draw_line_ll;
    public static final int function_control_hs_photo_editing_ll = R.id.function_control_hs_photo_editing_ll;
    public static final int function_control_hs_preview_ll = R.id.function_control_hs_preview_ll;
    public static final int function_control_hs_text_ll = R.id.function_control_hs_text_ll;
    public static final int function_control_hs_video_editing_ll = R.id.function_control_hs_video_editing_ll;
    public static final int function_control_ll = R.id.function_control_ll;
    public static final int function_information_color_bar = R.id.function_information_color_bar;
    public static final int function_information_color_bar_border_ll = R.id.function_information_color_bar_border_ll;
    public static final int function_information_color_bar_preview = R.id.function_information_color_bar_preview;
    public static final int function_information_control_ll = R.id.function_information_control_ll;
    public static final int function_information_gridview = R.id.function_information_gridview;
    public static final int function_information_img_play_pause = R.id.function_information_img_play_pause;
    public static final int function_information_mask = R.id.function_information_mask;
    public static final int function_information_play_bar = R.id.function_information_play_bar;
    public static final int function_information_player_control_ll = R.id.function_information_player_control_ll;
    public static final int function_information_range_seek_bar = R.id.function_information_range_seek_bar;
    public static final int function_information_thickness = R.id.function_information_thickness;
    public static final int function_information_thickness_preview = R.id.function_information_thickness_preview;
    public static final int function_information_typeface_picker = R.id.function_information_typeface_picker;
    public static final int function_ll = R.id.function_ll;
    public static final int header_grid_view = R.id.header_grid_view;
    public static final int mc_function_draw_line = R.id.mc_function_draw_line;
    public static final int mc_function_draw_line_clear = R.id.mc_function_draw_line_clear;
    public static final int mc_function_draw_line_eraser = R.id.mc_function_draw_line_eraser;
    public static final int mc_function_draw_line_paint = R.id.mc_function_draw_line_paint;
    public static final int mc_function_editing = R.id.mc_function_editing;
    public static final int mc_function_image = R.id.mc_function_image;
    public static final int mc_function_music = R.id.mc_function_music;
    public static final int mc_function_mute = R.id.mc_function_mute;
    public static final int mc_function_photo_draw_line = R.id.mc_function_photo_draw_line;
    public static final int mc_function_photo_image = R.id.mc_function_photo_image;
    public static final int mc_function_photo_text = R.id.mc_function_photo_text;
    public static final int mc_function_text = R.id.mc_function_text;
    public static final int mc_function_text_color = R.id.mc_function_text_color;
    public static final int mc_function_text_typeface = R.id.mc_function_text_typeface;
}

package com.zenlavik.fnmulticam;

/** Resource ids (R.drawable) under the names the code uses; compile-time constants, so that switches can use them. */
public final class DrawableRes {
    private DrawableRes() {
    }

    public static final int mc_live_stream_youtube_login = R.drawable.mc_live_stream_youtube_login;
    public static final int mc_live_stream_youtube_unlogin = R.drawable.mc_live_stream_youtube_unlogin;
    public static final int mc_live_stream_facebook_login = R.drawable.mc_live_stream_facebook_login;
    public static final int mc_live_stream_facebook_unlogin = R.drawable.mc_live_stream_facebook_unlogin;
    public static final int mc_live_stream_youtube_logo = R.drawable.mc_live_stream_youtube_logo;
    public static final int mc_live_stream_facebook_logo = R.drawable.mc_live_stream_facebook_logo;
    public static final int mc_live_stream_on_air = R.drawable.mc_live_stream_on_air;
    public static final int mc_live_stream_off_air = R.drawable.mc_live_stream_off_air;
    public static final int icon = R.drawable.icon;
    public static final int logo = R.drawable.logo;
    public static final int logo_land = R.drawable.logo_land;
    public static final int mc_teach_dot = R.drawable.mc_teach_dot;
    public static final int mc_teach_dot_selected = R.drawable.mc_teach_dot_selected;
    public static final int mc_teach_img1 = R.drawable.mc_teach_img1;
    public static final int mc_teach_img2 = R.drawable.mc_teach_img2;
    public static final int mc_teach_img3 = R.drawable.mc_teach_img3;
    public static final int mc_teach_img4 = R.drawable.mc_teach_img4;
    public static final int mc_teach_num1 = R.drawable.mc_teach_num1;
    public static final int mc_teach_num2 = R.drawable.mc_teach_num2;
    public static final int mc_teach_num3 = R.drawable.mc_teach_num3;
    public static final int mc_teach_num4 = R.drawable.mc_teach_num4;
    public static final int mc_teach_step1 = R.drawable.mc_teach_step1;
    public static final int mc_teach_step2 = R.drawable.mc_teach_step2;
    public static final int mc_teach_step3 = R.drawable.mc_teach_step3;
    public static final int mc_teach_step4 = R.drawable.mc_teach_step4;
    public static final int mc_teach_step5 = R.drawable.mc_teach_step5;
    public static final int mc_file_btn_scale_up = R.drawable.mc_file_btn_scale_up;
    public static final int mc_file_btn_scale_down = R.drawable.mc_file_btn_scale_down;
    public static final int mc_back = R.drawable.mc_back;
    public static final int mc_editing_btn_actionbar_back = R.drawable.mc_editing_btn_actionbar_back;
    public static final int mc_editing_btn_actionbar_cancel = R.drawable.mc_editing_btn_actionbar_cancel;
    public static final int mc_editing_btn_actionbar_determine = R.drawable.mc_editing_btn_actionbar_determine;
    public static final int mc_editing_btn_actionbar_save = R.drawable.mc_editing_btn_actionbar_save;
    public static final int mc_editing_function_draw_line_clear = R.drawable.mc_editing_function_draw_line_clear;
    public static final int mc_editing_function_draw_line_clear_pressed = R.drawable.mc_editing_function_draw_line_clear_pressed;
    public static final int mc_editing_function_draw_line_eraser = R.drawable.mc_editing_function_draw_line_eraser;
    public static final int mc_editing_function_draw_line_eraser_pressed = R.drawable.mc_editing_function_draw_line_eraser_pressed;
    public static final int mc_editing_function_draw_line_paint = R.drawable.mc_editing_function_draw_line_paint;
    public static final int mc_editing_function_draw_line_paint_pressed = R.drawable.mc_editing_function_draw_line_paint_pressed;
    public static final int mc_editing_function_text_color = R.drawable.mc_editing_function_text_color;
    public static final int mc_editing_function_text_color_pressed = R.drawable.mc_editing_function_text_color_pressed;
    public static final int mc_editing_function_text_typeface = R.drawable.mc_editing_function_text_typeface;
    public static final int mc_editing_function_text_typeface_pressed = R.drawable.mc_editing_function_text_typeface_pressed;
    public static final int mc_editing_launch_photo = R.drawable.mc_editing_launch_photo;
    public static final int mc_editing_launch_video = R.drawable.mc_editing_launch_video;
    public static final int mc_editing_mute = R.drawable.mc_editing_mute;
    public static final int mc_editing_pause = R.drawable.mc_editing_pause;
    public static final int mc_editing_play = R.drawable.mc_editing_play;
    public static final int mc_editing_unmute = R.drawable.mc_editing_unmute;
    public static final int mc_file_default_video = R.drawable.mc_file_default_video;
    public static final int mc_file_default_photo = R.drawable.mc_file_default_photo;
    public static final int mc_file_defalut_folder = R.drawable.mc_file_defalut_folder;
}

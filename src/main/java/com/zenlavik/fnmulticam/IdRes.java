package com.zenlavik.fnmulticam;

/** Resource ids (R.id) under the names the code uses; compile-time constants, so that switches can use them. */
public final class IdRes {
    private IdRes() {
    }

    public static final int rl_ctrl = R.id.rl_ctrl;
    public static final int rl_seek = R.id.rl_seek;
    public static final int rl_subseek = R.id.rl_subseek;
    public static final int img_thumb = R.id.img_thumb;
    public static final int img_play = R.id.img_play;
    public static final int img_subplay = R.id.img_subplay;
    public static final int img_settings = R.id.img_settings;
    public static final int img_scale = R.id.img_scale;
    public static final int txt_time = R.id.txt_time;
    public static final int txt_length = R.id.txt_length;
    public static final int sb = R.id.sb;
    public static final int player_setting = R.id.player_setting;
    public static final int vr_image_setting = R.id.vr_image_setting;
}

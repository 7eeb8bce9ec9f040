package com.zenlavik.fnmulticam;

/** Resource ids (R.id) under the names the code uses; compile-time constants, so that switches can use them. */
public final class IdRes {
    private IdRes() {
    }

    public static final int txt_description = R.id.txt_description;
    public static final int txt_web_link = R.id.txt_web_link;
    public static final int list_stream_type = R.id.list_stream_type;
    public static final int img_logo = R.id.img_logo;
    public static final int img_status = R.id.img_status;
    public static final int txt_status = R.id.txt_status;
    public static final int txt_help = R.id.txt_help;
    public static final int txt_facebook_link = R.id.txt_facebook_link;
    public static final int btn_stream_control = R.id.btn_stream_control;
    public static final int youtube_player = R.id.youtube_player;
}

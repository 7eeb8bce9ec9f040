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
}

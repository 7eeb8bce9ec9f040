package com.zenlavik.fnmulticam;

/** Resource ids (R.drawable) under the names the code uses; compile-time constants, so that switches can use them. */
public final class DrawableRes {
    private DrawableRes() {
    }

    public static final int mc_file_btn_scale_up = R.drawable.mc_file_btn_scale_up;
    public static final int mc_file_btn_scale_down = R.drawable.mc_file_btn_scale_down;
}

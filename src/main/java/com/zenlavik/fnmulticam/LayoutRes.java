package com.zenlavik.fnmulticam;

/** Resource ids (R.layout) under the names the code uses; compile-time constants, so that switches can use them. */
public final class LayoutRes {
    private LayoutRes() {
    }

    public static final int mc_ui_player_ctrl = R.layout.mc_ui_player_ctrl;
    public static final int mc_ui_vr_image_ctrl = R.layout.mc_ui_vr_image_ctrl;
}

package com.zenlavik.fnmulticam;

/** Resource ids (R.color) under the names the code uses; compile-time constants, so that switches can use them. */
public final class ColorRes {
    private ColorRes() {
    }

    public static final int mc_actionbar_bg = R.color.mc_actionbar_bg;
    public static final int mc_actionbar_msg = R.color.mc_actionbar_msg;
    public static final int mc_actionbar_title = R.color.mc_actionbar_title;
    public static final int transparent = R.color.transparent;
    public static final int mc_preview_selected_bg = R.color.mc_preview_selected_bg;
}

package com.zenlavik.fnmulticam;

/** Resource ids (R.layout) under the names the code uses; compile-time constants, so that switches can use them. */
public final class LayoutRes {
    private LayoutRes() {
    }

    public static final int mc_dialog_editing_text = R.layout.mc_dialog_editing_text;
    public static final int mc_fragment_editing = R.layout.mc_fragment_editing;
    public static final int mc_fragment_editing_choose_image = R.layout.mc_fragment_editing_choose_image;
    public static final int mc_fragment_editing_launch = R.layout.mc_fragment_editing_launch;
    public static final int mc_fragment_recorder = R.layout.mc_fragment_recorder;
}

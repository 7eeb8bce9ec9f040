package com.zenlavik.fnmulticam;

/** Resource ids (R.layout) under the names the code uses; compile-time constants, so that switches can use them. */
public final class LayoutRes {
    private LayoutRes() {
    }

    public static final int mc_fragment_live_stream_launch = R.layout.mc_fragment_live_stream_launch;
    public static final int mc_fragment_live_stream_preview = R.layout.mc_fragment_live_stream_preview;
}

package com.zenlavik.fnmulticam;

/** Resource ids (R.dimen) under the names the code uses; compile-time constants, so that switches can use them. */
public final class DimenRes {
    private DimenRes() {
    }

    public static final int mc_editing_add_text = R.dimen.mc_editing_add_text;
}

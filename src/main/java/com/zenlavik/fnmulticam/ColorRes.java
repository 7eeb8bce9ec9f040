package com.zenlavik.fnmulticam;

/** Resource ids (R.color) under the names the code uses; compile-time constants, so that switches can use them. */
public final class ColorRes {
    private ColorRes() {
    }

}

package com.zenlavik.fnmulticam;

/** Resource ids (R.drawable) under the names the code uses; compile-time constants, so that switches can use them. */
public final class DrawableRes {
    private DrawableRes() {
    }

}

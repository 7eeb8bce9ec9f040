package com.zenlavik.fnmulticam;

/** Resource ids (R.layout) under the names the code uses; compile-time constants, so that switches can use them. */
public final class LayoutRes {
    private LayoutRes() {
    }

}

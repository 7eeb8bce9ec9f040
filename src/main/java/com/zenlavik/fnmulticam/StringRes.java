package com.zenlavik.fnmulticam;

/** Resource ids (R.string) under the names the code uses; compile-time constants, so that switches can use them. */
public final class StringRes {
    private StringRes() {
    }

    public static final int app_name = R.string.app_name;
}

package com.zenlavik.fnmulticam;

/** Resource ids (R.string) under the names the code uses; compile-time constants, so that switches can use them. */
public final class StringRes {
    private StringRes() {
    }

    public static final int fn_msg_switch_to_full_screen = R.string.fn_msg_switch_to_full_screen;
}

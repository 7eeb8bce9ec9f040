package com.zenlavik.fnmulticam;

/** Resource ids (R.id) under the names the code uses; compile-time constants, so that switches can use them. */
public final class IdRes {
    private IdRes() {
    }

}

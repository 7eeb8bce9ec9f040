package com.zenlavik.fnmulticam;

/** Resource ids (R.raw) under the names the code uses; compile-time constants, so that switches can use them. */
public final class LiveSounds {
    private LiveSounds() {
    }

}

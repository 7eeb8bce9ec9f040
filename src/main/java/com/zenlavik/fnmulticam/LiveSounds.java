package com.zenlavik.fnmulticam;

/** Resource ids (R.raw) under the names the code uses; compile-time constants, so that switches can use them. */
public final class LiveSounds {
    private LiveSounds() {
    }

    public static final int mc_rec_start = R.raw.mc_rec_start;
    public static final int mc_rec_stop = R.raw.mc_rec_stop;
    public static final int mc_shutter = R.raw.mc_shutter;
}

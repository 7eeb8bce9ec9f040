package com.zenlavik.fnmulticam.fragment.editing.function;

public interface FNRangeSeekBarListener {
    /** index 0 is the start thumb, 1 the end thumb, anything else the seek thumb; percent runs 0..100. */
    void onThumbChanged(FNRangeSeekBar bar, int index, float percent);

    void onTrackingStopped();
}

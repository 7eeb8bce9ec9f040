package com.zenlavik.fnmulticam.fragment.editing.function;

/**
 * Events of HorizontalRangeSeekBar. Times are milliseconds.
 */
public interface OnRangeSeekBarListener {
    void onStartTimeChanged(HorizontalRangeSeekBar bar, float startTime);

    void onEndTimeChanged(HorizontalRangeSeekBar bar, float endTime);

    /** The strip scrolled to xPosition pixels; the range moved with it. */
    void onRangeScrolled(HorizontalRangeSeekBar bar, int xPosition, float startTime, float endTime);

    /** The strip needs count thumbnails, one each stepTime milliseconds, handed back through setSourceThumb. */
    void onLoadThumbs(HorizontalRangeSeekBar bar, int count, int stepTime);
}

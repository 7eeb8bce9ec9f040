package com.github.mikephil.charting.listener;

/** Stand-in for MPAndroidChart's ChartTouchListener: only its gesture names. */
public abstract class ChartTouchListener {

    public enum ChartGesture {
        NONE, SINGLE_TAP
    }
}

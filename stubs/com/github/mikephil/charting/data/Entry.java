package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart's Entry (the library is not served): one value at an x index. */
public class Entry {

    private float val;

    private int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}

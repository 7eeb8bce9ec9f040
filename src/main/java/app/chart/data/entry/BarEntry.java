package app.chart.data.entry;

import com.github.mikephil.charting.data.Entry;

/**
 * One bar at an x index: a single value, or a stack of values whose sum is the bar's value.
 */
public class BarEntry extends Entry {

    private float val;

    private float[] vals;

    private int xIndex;

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
        this.val = val;
        this.xIndex = xIndex;
    }

    public BarEntry(float[] vals, int xIndex) {
        super(0f, xIndex);
        this.vals = vals;
        this.xIndex = xIndex;
        for (float v : vals) {
            val += v;
        }
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }

    /** The stacked values, or null for a single value. */
    public float[] getVals() {
        return vals;
    }

    /** The magnitude of the negative stacked values added up, e.g. 5 for {-2, 4, -3}. */
    public float getNegativeSum() {
        float sum = 0f;
        if (vals != null) {
            for (float v : vals) {
                if (v < 0f) {
                    sum -= v;
                }
            }
        }
        return sum;
    }
}

package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/** Stand-in for MPAndroidChart's ChartData: the x labels and the data sets a chart shows. */
public class ChartData<T extends IDataSet<? extends Entry>> {

    private List<String> xVals;

    private List<T> dataSets;

    private float valueTextSize = 10f;

    public ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    /** The largest value of all entries (0 with none); NaN values are left out. */
    public float getYMax() {
        float max = 0f;
        boolean first = true;
        for (T set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float val = set.getEntryForIndex(i).getVal();
                if (!Float.isNaN(val) && (first || val > max)) {
                    max = val;
                    first = false;
                }
            }
        }
        return max;
    }

    /** The entry of the highlight's data set at its x index, or null. */
    public Entry getEntryForHighlight(Highlight highlight) {
        if (highlight.getDataSetIndex() >= dataSets.size()) {
            return null;
        }
        T set = dataSets.get(highlight.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getXIndex() == highlight.getXIndex()) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }
}
